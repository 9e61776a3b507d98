/*
 * Rebuilds the nginx host list on the UI thread. For every host file from the controller it reads
 * the server names, listen ports and document roots, and keeps the first of each in a map. The
 * maps go into owner.hostMaps and the adapter in the same order, so their indexes line up with the
 * list rows after the header. It then updates the privileged-port flag, shows or hides the root
 * warning, sets the adapter and registers the list for context menus.
 */
package ru.valvatro.namp.screens;

import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.server.NetworkInterfaces;
import ru.valvatro.namp.server.ProcessManager;

final class NginxListRefresher implements Runnable{

		final NginxFragment owner;

		NginxListRefresher(NginxFragment owner){
			this.owner = owner;
		}

		@Override
		public void run(){
			owner.hosts = new ArrayList();
			ArrayList alHostConfs = owner.activity.nginxController.listHostFiles();
			owner.hostMaps = new ArrayList();
			NginxHostAdapter adapter = new NginxHostAdapter(owner, MainActivity.appContext);
			ArrayList alHostNames = null;
			ArrayList alPorts = null;
			ArrayList alDocRoots = null;
			Map fileMap = null;
			for(int i = 0; i < alHostConfs.size(); i++){
				alHostNames = owner.activity.nginxController.getServerNames((File) alHostConfs.get(i));
				alPorts = owner.activity.nginxController.getListenPorts((File) alHostConfs.get(i));
				alDocRoots = owner.activity.nginxController.getDocroots((File) alHostConfs.get(i));
				// only hosts with a server name, a port and a document root are listed
				if(alHostNames.size() > 0 && alPorts.size() > 0 && alDocRoots.size() > 0){
					fileMap = new HashMap();
					fileMap.put("hostFile", alHostConfs.get(i));
					fileMap.put("hostFilePath", ((File) alHostConfs.get(i)).getAbsolutePath());
					// When a file lists several values, only index 0 of each is stored and shown.
					fileMap.put("hostName", alHostNames.get(0));
					fileMap.put("port", alPorts.get(0));
					fileMap.put("docRoot", alDocRoots.get(0));
					owner.hostMaps.add(fileMap);
					NginxHostItem hostItem = new NginxHostItem(owner, fileMap);
					adapter.add(hostItem);
				}
			}
			// The flag is recomputed here, so the check below reads a fresh value rather than one
			// from an earlier refresh.
			owner.activity.nginxController.updatePrivilegedFlag();
			if(NetworkInterfaces.privilegedPortInUse && ProcessManager.rootAccess){
				owner.rootWarning.setVisibility(TextView.VISIBLE);
			}
			else{
				owner.rootWarning.setVisibility(TextView.GONE);
			}
			owner.hostList.setAdapter(adapter);
			owner.registerForContextMenu(owner.hostList);
		}
	}
