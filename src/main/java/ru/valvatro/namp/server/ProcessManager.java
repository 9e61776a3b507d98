/*
 * Finds and ends the app's server processes by running ps and scanning its text output. The header
 * row decides which columns hold the pid and the owner, and later rows are matched by substring
 * against server names. Rows owned by root are ended through the RootTools classes, and only while
 * rootAccess is true; other rows go through android.os.Process.killProcess. The static rootAccess
 * flag is shared with ServerStartTask, which reads it to decide whether to wait for an old server
 * to exit.
 */
package ru.valvatro.namp.server;

import android.widget.Toast;

import com.stericson.RootTools.a_2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.valvatro.namp.MainActivity;

public class ProcessManager {

	/**
	 * isRootAvailable sets this to true on success; the kill loops may reset it to false after a
	 * one-off root kill.
	 */
	public static boolean rootAccess = false;
	
	/**
	 * Kills every listed mysqld, nginx or php-cgi process except the one whose pid equals the
	 * argument. A row whose pid column is not a number is skipped by the inner catch, and any
	 * other failure shows the exception in a toast.
	 */
	public static void killStaleServers(int pid) {
		// Find our stale servers and kill them
        ArrayList<String> procIdArray = new ArrayList<String>();
		ArrayList<String> userArray = new ArrayList<String>();
		try {
			Process process = Runtime.getRuntime().exec("ps");
			StringBuffer stringBuffer = new StringBuffer();

			InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
		    char[] buffer = new char[65536];
		    int read = 0;
		    while ((read = inputStreamReader.read(buffer)) != -1) {
		       stringBuffer.append(buffer, 0, read);
		    }
			
		    String[] lines = stringBuffer.toString().split("\n");
		    String[] fields;
		    int lineno = 0;
		    // These defaults apply when the header names no PID or USER column. For a header "USER
		    // PID PPID ..." the loop below sets userfno 0 and pidfno 1, so a row "root 1234 1 ...
		    // nginx" yields owner root and pid 1234.
		    int userfno = 1;
		    int pidfno = 0;
		    boolean ours = false;
		    for (String line : lines) {
		    	lineno++;
		    	line = line.trim();
		    	fields = line.split("[\\s]+");
		    	
		    	// Read the first line of ps table for field numbers
		    	if (lineno == 1) {
		    		for (int fieldno = 0; fieldno < fields.length; ++fieldno) {
		    			if (fields[fieldno].equalsIgnoreCase("pid")) {
		    				pidfno = fieldno;
		    				
		    			}
		    			if (fields[fieldno].equalsIgnoreCase("user")) {
		    				userfno = fieldno;
		    			}
		    		}
		    	}
		    	
	    		if (line.contains("mysqld") || line.contains("nginx") || line.contains("php-cgi")) {
	    			try {
	    				ours = pid == Integer.valueOf(fields[pidfno]);
	    				if (!ours) {
	    					procIdArray.add(fields[pidfno]);
							userArray.add(fields[userfno]);
	    				}
	    			}
					catch (Throwable e) {e.printStackTrace();}
	    		}
		    }
			
			// Kill the collected processes, via root for those owned by root
			for (int i = 0; i < procIdArray.size(); ++i) {
				if (!userArray.get(i).equalsIgnoreCase("root")) android.os.Process.killProcess(Integer.parseInt(procIdArray.get(i)));
				if (userArray.get(i).equalsIgnoreCase("root")) {
					// Without known root access, isRootAvailable is asked first, and after one
					// kill the flag is reset to false, so the next root-owned row asks again. A
					// flag that was already true stays set.
					if (!rootAccess) {
						isRootAvailable();
						if (rootAccess) {
							com.stericson.RootTools.c.b command;
							command = new com.stericson.RootTools.c.b("kill " + procIdArray.get(i));
							a_2.e().a(command).b();
							rootAccess = false;
						}
					} else {
						if (rootAccess) {
							com.stericson.RootTools.c.b command;
							command = new com.stericson.RootTools.c.b("kill " + procIdArray.get(i));
							a_2.e().a(command).b();
						}
					}
				}
			}
		}
		catch (Throwable e) {
			Toast.makeText(MainActivity.appContext, "Exception: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Returns true when any ps line contains the name as a substring, in any column. An
	 * IOException from ps yields false.
	 */
	static boolean isProcessRunning(String processName) {
		try {
			Process process = Runtime.getRuntime().exec("ps");
			StringBuffer stringBuffer = new StringBuffer();
			
			InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
		    char[] buf = new char[65536];
		    int read = 0;
		    while ((read = inputStreamReader.read(buf)) != -1) {
		       stringBuffer.append(buf, 0, read);
		    }
		    process.destroy();
		    
		    String[] lines = stringBuffer.toString().split("\n");
		    
		    for (String line : lines) {
		    	if (line.contains(processName)) return true;
		    }
		}
		catch (IOException e) {
			return false;
		}
		return false;
	}
	/**
	 * Uses the same ps parsing as killStaleServers but kills every row containing the name, with
	 * no pid excluded. A pid that fails to parse throws out to the toast, and the remaining
	 * collected processes are not killed.
	 */
	static void killProcessesMatching(String processName) {
        ArrayList<String> procIdArray = new ArrayList<String>();
		ArrayList<String> userArray = new ArrayList<String>();
		try {
			Process process = Runtime.getRuntime().exec("ps");
			StringBuffer stringBuffer = new StringBuffer();

			InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
		    char[] buffer = new char[65536];
		    int read = 0;
		    while ((read = inputStreamReader.read(buffer)) != -1) {
		       stringBuffer.append(buffer, 0, read);
		    }
			
		    String[] lines = stringBuffer.toString().split("\n");
		    String[] fields;
		    int lineno = 0;
		    int userfno = 1;
		    int pidfno = 0;
		    for (String line : lines) {
		    	lineno++;
		    	line = line.trim();
		    	fields = line.split("[\\s]+");
		    	
		    	// Read the first line of ps table for field numbers
		    	if (lineno == 1) {
		    		for (int fieldno = 0; fieldno < fields.length; ++fieldno) {
		    			if (fields[fieldno].equalsIgnoreCase("pid")) {
		    				pidfno = fieldno;
		    				
		    			}
		    			if (fields[fieldno].equalsIgnoreCase("user")) {
		    				userfno = fieldno;
		    			}
		    		}
		    	}
		    	if (line.contains(processName)) {
				procIdArray.add(fields[pidfno]);
	    		userArray.add(fields[userfno]);
	    		}
		    }
			
			// Kill the collected processes, via root for those owned by root
			for (int i = 0; i < procIdArray.size(); ++i) {
				if (!userArray.get(i).equalsIgnoreCase("root")) android.os.Process.killProcess(Integer.parseInt(procIdArray.get(i)));
				if (userArray.get(i).equalsIgnoreCase("root")) {
					if (!rootAccess) {
						isRootAvailable();
						if (rootAccess) {
							com.stericson.RootTools.c.b command;
							command = new com.stericson.RootTools.c.b("kill " + procIdArray.get(i));
							a_2.e().a(command).b();
							rootAccess = false;
						}
					} else {
						if (rootAccess) {
							com.stericson.RootTools.c.b command;
							command = new com.stericson.RootTools.c.b("kill " + procIdArray.get(i));
							a_2.e().a(command).b();
						}
					}
				}
			}
		}
		catch (Throwable e) {
			Toast.makeText(MainActivity.appContext, "Exception: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Stores only a true answer, so a false result never clears a root flag that is already set.
	 */
	public static boolean isRootAvailable() {
		boolean answer = a_2.f();
		if (answer) rootAccess = answer;
		return answer;
	}
}
