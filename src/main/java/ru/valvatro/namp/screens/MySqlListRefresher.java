/*
 * Rebuilds the MySQL backup list from the controller's zip archives. It replaces owner.backups and
 * the adapter together, so list index i and backups index i describe the same archive, and then
 * registers the list for context menus.
 */
package ru.valvatro.namp.screens;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.valvatro.namp.MainActivity;

final class MySqlListRefresher implements Runnable{

		final MySqlFragment owner;
		
		MySqlListRefresher(MySqlFragment owner){
			this.owner = owner;
		}

		@Override 
		public void run(){
			ArrayList<File> alArchives = owner.activity.databaseController.listZipArchives();
			owner.backups = new ArrayList();
			MySqlBackupAdapter adapter = new MySqlBackupAdapter(owner, MainActivity.appContext);
			for(int i = 0; i < alArchives.size(); i++){
				Map tmpMap = new HashMap();
				// Key 0 holds the modified date shown by the adapter, and key 1 holds the File
				// used for restore, delete and upload.
				tmpMap.put(0, owner.activity.databaseController.getModifiedDate(alArchives.get(i)));
				tmpMap.put(1, alArchives.get(i));
				owner.backups.add(tmpMap);
				adapter.add(new MySqlBackupItem(owner, tmpMap));
			}
			owner.backupList.setAdapter(adapter);
			owner.registerForContextMenu(owner.backupList);
		}
	}
