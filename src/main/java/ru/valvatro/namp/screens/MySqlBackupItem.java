/*
 * Wraps one backup's map, with key 0 holding the date text and key 1 the archive File.
 */
package ru.valvatro.namp.screens;

import java.util.Map;

final class MySqlBackupItem{
	
	final MySqlFragment owner;
	public Map data;
	
	public MySqlBackupItem(MySqlFragment fragment, Map archiveData){
		owner = fragment;
		data = archiveData;
	}

}
