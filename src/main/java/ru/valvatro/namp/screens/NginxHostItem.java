/*
 * Holds one host's map of file, path, name, port and root.
 */
package ru.valvatro.namp.screens;

import java.util.Map;

final class NginxHostItem{
	
	public Map data;
	final NginxFragment owner;
	
	public NginxHostItem(NginxFragment fragment, Map hostData){
		owner = fragment;
		data = hostData;
	}

}
