package ru.valvatro.namp.server;

import com.stericson.RootTools.a_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import ru.valvatro.namp.AppPaths;
import ru.valvatro.namp.Strings;

final class HostsUpdater implements Runnable
{
	final NetworkInterfaces controller;
  
  HostsUpdater(NetworkInterfaces controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
	String rootedFile = AppPaths.tmpDir + "/hosts";
	String updatedHosts = AppPaths.tmpDir + "/hostsnew";
	
	if (ProcessManager.rootAccess) {
	try {
	    a_2.a("/system/etc/hosts", rootedFile, false);
	    com.stericson.RootTools.c.b command = new com.stericson.RootTools.c.b("chmod 777 "+rootedFile);
	    a_2.e().a(command).b();

	    // The rewrite happens only when the working copy exists; otherwise run ends without
	    // writing anything.
	    File hosts = new File(rootedFile);
	    if ( hosts.exists() ) {
		FileInputStream fis = new FileInputStream(hosts);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		String line;
		boolean started = false;
		boolean dnsWritten = false;
		File out = new File( updatedHosts );

		if ( out.exists() )
		    out.delete();

		out.createNewFile();
		FileWriter fw = new FileWriter(out);
		// Set when any line before the NAMP block mentions localhost.
		boolean localhostFound = false;
		while ( (line = reader.readLine()) != null ) {
		    if ( line.contains("#begin_hosts (NAMP)") ) {
			fw.write( line + "\n" );
			ArrayList hlist = controller.listHostFiles();
			for ( int i = 0; i < hlist.size(); ++i ) {
			    // A host named localhost gets no second entry once an earlier line already
			    // mentions localhost.
			    if (localhostFound) {
				if ( ! ((String) controller.getServerNames( (File) hlist.get(i) ).get(0)).equals("localhost")) {
				    line = "127.0.0.1 " + ((String) controller.getServerNames((File) hlist.get(i)).get(0));
				    fw.write(line + "\n");
				}
			    } else {
				line = "127.0.0.1 " + ((String) controller.getServerNames((File) hlist.get(i)).get(0));
				fw.write(line + "\n");
			    }
			}
			started = true;
			dnsWritten = true;
		    }

		    if ( !started ) {
			if ( line.contains("localhost") ) localhostFound = true;
			fw.write(line + "\n");
		    }

		    if ( line.contains("#end_hosts") ) {
			fw.write(line + "\n");
			started = false;
		    }

		}

		if ( !dnsWritten ) { // No NAMP block in the hosts file yet
		    fw.write("#begin_hosts (NAMP)\n"); // Append it to the end of file
		    ArrayList hlist = controller.listHostFiles();
		    for ( int i = 0; i < hlist.size(); ++i ) {
			line = "127.0.0.1 " + ((String) controller.getServerNames((File) hlist.get(i)).get(0));
			fw.write(line + "\n");
		    }
		    fw.write("#end_hosts\n");
		}
		reader.close();

		fw.flush();
		fw.close();

		a_2.a(out.getAbsolutePath(), "/system/etc/hosts", true);
		
		a_2.a("/system/", "rw");
		command = new com.stericson.RootTools.c.b("chmod 666 /system/etc/hosts");
		a_2.e().a(command).b();
		a_2.a("/system/", "r");
		
		// The temp copies are removed only on success; an exception skips this step.
		out.delete();

		hosts.delete();
		
	    }
	} catch (IOException e) {
	    e.printStackTrace(); 
	} catch (InterruptedException e) {
	    e.printStackTrace();
	} catch (TimeoutException e) {
	    e.printStackTrace();
	} catch (com.stericson.RootTools.b.a e) {
	    e.printStackTrace();
	} 
	} else {
	    controller.activity.postNotice(Strings.hostsNeedRoot);
	}
    }
}
