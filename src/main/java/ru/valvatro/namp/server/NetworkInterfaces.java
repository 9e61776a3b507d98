/*
 * Manages the nginx server and its virtual hosts. Each host is a file in confDir whose name
 * contains "_host.conf"; it is copied from the default_host.conf asset and edited between marker
 * comments such as #begin_port and #end_port, which readConfigValues and writeBlockValue read and
 * rewrite. regenerateConfig writes an include for every host file into the main nginx.conf chosen
 * by useInternalConf, and start launches nginx on that same file, either through root commands or
 * through a ProcessBuilder. The static flags useInternalConf and privilegedPortInUse are set by
 * reloadIfEnabled and updatePrivilegedFlag before start reads them, and host changes trigger
 * HostsUpdater.
 */
package ru.valvatro.namp.server;

import android.content.res.AssetManager;
import android.util.Log;

import com.stericson.RootTools.a_2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import ru.valvatro.namp.AppPaths;
import ru.valvatro.namp.AssetInstallTask;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.dialog.NoticeDialog;
import ru.valvatro.namp.dialog.NoticeListener;

public final class NetworkInterfaces extends ProcessManager implements ServerControl, NoticeListener {

	public static final String nginxBinary = AppPaths.componentsDir + "/nginx/sbin/nginx";
	public static final String nginxDir = AppPaths.componentsDir + "/nginx";
	public static final String nginxConf = AppPaths.iniDir + "/nginx/nginx.conf";
	public static final String confFile = nginxDir+"/conf/nginx.conf";
	public static final String confDir = nginxDir+"/conf";
	public static final String nginxDataDir = AppPaths.iniDir + "/nginx";
	/**
	 * True selects confFile under nginxDir, false selects nginxConf in iniDir; reloadIfEnabled
	 * sets it from the settings.
	 */
	public static boolean useInternalConf = true;
	public static boolean privilegedPortInUse = false;
	/**
	 * Set only when nginx is launched through processBuilder, not when it is launched through
	 * root.
	 */
	Process process;
	ProcessBuilder processBuilder;
	private boolean running = false;
	/**
	 * Filled in later by IpLookupTask, and it becomes null when a lookup fails.
	 */
	String publicIp = "";
	private Thread updateThread = null;
	MainActivity activity;

	public NetworkInterfaces(MainActivity activity) {
		this.activity = activity;
		// Only starts the lookup; the result reaches publicIp asynchronously.
		getPublicIp();
	}

	public static ArrayList getServerNames(File confFile) {
		return readConfigValues("server_name", "#begin_hostname", confFile);
	}

	// Reads the comma separated values of the first "key" line found after the "flag" marker
	private static ArrayList readConfigValues(String key, String flag, File confFile) {
		ArrayList result = new ArrayList();
		try {

			FileInputStream is = new FileInputStream(confFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			boolean started = false;
			while ( ( line = reader.readLine() ) != null) {
				// The line holding the flag is never parsed for the key itself. The first key line
				// after it is parsed, and later ones are ignored. A missing or unreadable file
				// yields an empty list.
				if ( line.contains(flag) ) {
					started = true;
				} else if ( line.contains(key) ) {
					if (started) {
						// Removes the key, every space and semicolon, and control
						// characters such as a trailing carriage return. So "server_name a.local,
						// b.local;" yields [a.local, b.local].
						line = line.replaceFirst(key, "");
						line = line.replaceAll(" ", "");
						line = line.replaceAll(";", "");
						line = line.replaceAll("\\p{Cntrl}", "");
						StringTokenizer st = new StringTokenizer(line, ",");
						while (st.hasMoreTokens()) result.add(st.nextToken());
						break;
					}

				} else
					continue;

			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static void writeListenPort(String serverPort, File confFile) {
		writeBlockValue("listen", serverPort, "#begin_port", "#end_port", confFile);
	}

	// Replaces the lines between blockStart and blockEnd with a single "key value;" line
	private static void writeBlockValue(String key, String value, String blockStart, String blockEnd, File conf) {
		try {
			FileInputStream fis = new FileInputStream(conf);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			File outFile = new File(AppPaths.tmpDir + "/hosttempfile");
			FileWriter fw = new FileWriter(outFile);
			String line;
			boolean started = false;
			// Example: with key listen and value 8081, "#begin_port / listen 8080; / #end_port"
			// becomes "#begin_port / listen 8081; / #end_port". Every line between the markers is
			// dropped, since started suppresses them until the end marker.
			while ( (line = reader.readLine()) != null ) {
				if ( line.contains(blockStart) ) {
					fw.write(line + "\n");
					line = key+" "+value+";";
					fw.write(line + "\n");
					started = true;
				}
				if ( !started ) {
					fw.write(line + "\n");
				}
				if ( line.contains(blockEnd) ) {
					fw.write(line + "\n");
					started = false;
				}
			}
			fis.close();
			fw.flush();
			fw.close();
			// Every caller writes through the same hosttempfile path, so two rewrites running at
			// once would share it. An IOException is ignored without any notice.
			conf.delete();
			outFile.renameTo(conf);
			
		} catch ( IOException e ) { }
	}

	/**
	 * A name and port clash only when another host file, compared by absolute path ignoring case,
	 * has the same first server name and the same first port. The file being edited is skipped, so
	 * keeping its own name and port passes. Files lacking either value are also skipped.
	 */
	private boolean isHostFree(File confFile, String hostName, String port) {
		if ( hostName.equalsIgnoreCase("") ) {
			activity.postNotice( Strings.emptyHostName );
			return false;
		} else {
			ArrayList files = listHostFiles();
			for ( int i=0; i<files.size(); ++i ) {
				ArrayList servers = getServerNames( (File) files.get(i) );
				ArrayList ports = getListenPorts( (File) files.get(i) );
				if ( (servers.size() > 0) && (ports.size() > 0) ) {
					if (hostName.equalsIgnoreCase( (String) servers.get(0) ) &&
						port.equalsIgnoreCase( (String) ports.get(0) ) &&
						!confFile.getAbsolutePath().equalsIgnoreCase( ( (File) files.get(i) ).getAbsolutePath() )) {
							activity.postNotice( Strings.hostNameInUse );
							return false;
						}
				}
			}
			return true;
		}
	}

	public static ArrayList getListenPorts(File confFile) {
		return readConfigValues("listen", "#begin_port", confFile);
	}

	private static void writeDocroot(String docroot, File confFile) {
		writeBlockValue("root", docroot, "#begin_docroot", "#end_docroot", confFile );
	}


	/**
	 * Returns true only for a non-empty host name, a port accepted by validatePort and an existing
	 * directory. An empty name posts a notice, and port errors get their notice from validatePort.
	 */
	private boolean validateDocRoot(String hostName, String port, String docRoot ) {
		if ( hostName.equalsIgnoreCase("") ) {
			activity.postNotice( Strings.emptyHostName );
		} else if ( validatePort(port) ) {
			boolean dirOk = false;
			if ( !docRoot.equalsIgnoreCase("") ) {
				File dr = new File(docRoot);
				if ( dr.exists() && dr.isDirectory() )
					dirOk = true;
			}
			if ( dirOk )
				return true;
			else
				new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.errorTitle, Strings.invalidDocroot, "default");
		}

		return false;
	}

	public static ArrayList<String> getDocroots( File confFile ) {
		return readConfigValues( "root", "#begin_docroot", confFile );
	}


	private static void writeServerName(String hostname, File confFile) {
		writeBlockValue("server_name", hostname, "#begin_hostname", "#end_hostname", confFile);
	}


	/**
	 * With root, ports 1 to 65534 pass. Without root, ports 1 to 1023 ask for root first: if
	 * isRootAvailable grants it, the allowRoot setting is saved and the port passes, otherwise a
	 * warning appears. Ports 1024 to 65534 pass. Zero, negatives and 65535 upward are refused with
	 * no notice, and text that doesn't parse shows invalidPort.
	 */
	private boolean validatePort(String val) {
		int num = 0;
		try {
			num = Integer.parseInt(val);
		} catch (Exception e) {
			new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.errorTitle, Strings.invalidPort, "default");
			return false;
		}
		if (this.rootAccess) {
			if ( num > 0 && num < 65535 )
				return true;
			else
				return false;
		} else if ( num > 0 && num < 1024 ) {
			isRootAvailable();
			if ( ProcessManager.rootAccess ) {
				MainActivity.settings.setAllowRoot(true);
				return true;
			}
			new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.warningTitle, Strings.portNeedsRoot, "default");
			return false;
		} else if ( num >= 1024 && num < 65535 ) {
			return true;
		}
		return false;
	}

	/**
	 * Ports 1 through 1024 count as privileged here. start reads this flag to decide whether to
	 * launch nginx through root.
	 */
	public static void updatePrivilegedFlag() {
		boolean foundPriv = false;
		// listPorts leaves out host files whose first port doesn't parse, so those files never set
		// the flag.
		ArrayList ports = listPorts();
		for ( int i = 0; i < ports.size(); i++ ) {
			if ( (((Integer) ports.get(i)).intValue() > 0) && ( ((Integer) ports.get(i)).intValue() <= 1024 ) ) {
				foundPriv = true;
				break;
			}
		}
		if (foundPriv)
			privilegedPortInUse = true;
		else
			privilegedPortInUse = false;
	}

	public static void deleteFile(File file) {
		file.delete();
	}

	public static void killNginxProcess() {
		killProcessesMatching("nginx");
	}

	// Rewrites the include list between #begin_hosts and #end_hosts in the active nginx.conf
	public static void regenerateConfig() {
		try {
			File newConfFile;
			// The same internal or external choice is made in getActiveConfPath and start.
			if (useInternalConf) {
				newConfFile = new File (confFile);
			} else {
				newConfFile = new File (nginxConf);
			}
			FileInputStream fis = new FileInputStream(newConfFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			File outFile = new File(AppPaths.tmpDir + "/nginxconftemp");
			FileWriter fw = new FileWriter(outFile);
			String line;
			boolean started = false;
			// The same marker rewrite as writeBlockValue. With a_host.conf and b_host.conf in
			// confDir, the block gets "include" followed by the absolute path of a_host.conf, then
			// the same for b_host.conf, in listFiles order.
			while ((line = reader.readLine()) != null) {
				if (line.contains("#begin_hosts")) {
					fw.write(line + "\n");
					ArrayList files = listHostFiles();
					for (int i = 0; i < files.size(); i++) {
						line = "include " + ((File) files.get(i)).getAbsolutePath() + ";";
						fw.write(line + "\n");
					}
					started = true;
				}
				if (!started)
					fw.write(line + "\n");
				if (line.contains("#end_hosts")) {
					fw.write(line + "\n");
					started = false;
				}
			}
			fis.close();
			fw.flush();
			fw.close();
			// The result is copied back into a new file at the original path rather than renamed
			// over it. A failure anywhere returns silently.
			newConfFile.delete();
			if (!newConfFile.exists()) {
				newConfFile.createNewFile();
			}
			FileChannel inChannel = null;
			FileChannel outChannel = null;
			try {
				inChannel = new FileInputStream(outFile).getChannel();
				outChannel = new FileOutputStream(newConfFile).getChannel();

				outChannel.transferFrom(inChannel, 0, inChannel.size());
			} finally {
				if (inChannel != null) {
					inChannel.close();
				}
					
				if (outChannel != null) {
					outChannel.close();
				}

			}
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Comparing canonical paths resolves ".." and links, so a file counts only when it sits
	 * directly in confDir; for hostName "../x" the check fails.
	 */
	private static boolean isInConfDir(File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(new File(confDir).getCanonicalFile());
	}

	/**
	 * The match uses contains, so any file whose name includes "_host.conf" counts. A missing
	 * confDir gives an empty list.
	 */
	public static ArrayList listHostFiles() {
		File confFolder = new File(confDir);
		ArrayList result = new ArrayList();
		if ( confFolder.exists() ) {
			File[] files = confFolder.listFiles();
			for ( File item : files ) {
				if ( !item.isDirectory() )
					if ( item.getName().contains("_host.conf") )
						result.add(item);
			}
		}
		return result;
	}

	public static String getActiveConfPath() {
		if (useInternalConf)
			return NetworkInterfaces.confFile;
		else
			return NetworkInterfaces.nginxConf;
	}

	private static ArrayList listPorts() {
		ArrayList ports = new ArrayList();
		ArrayList hostFiles = listHostFiles();
		for (int i = 0; i < hostFiles.size(); ++i) {
			int v = -1;
			try {
				v = Integer.parseInt( (String) (getListenPorts((File)  hostFiles.get(i))).get(0));
				ports.add(Integer.valueOf(v));
			} catch (Exception e) { e.printStackTrace(); }
		}

		return ports;
	}

	@Override
	public void start() {
		// A builder left from an earlier start must not launch nginx again after a root launch
		this.processBuilder = null;
		if (useInternalConf) {
			// A root launch needs both a privileged port and root; otherwise nginx runs as a child
			// process through processBuilder.
			if ((privilegedPortInUse) && (this.rootAccess)) {
				try {
					// "-c" is joined to the path with no space, the same form as the
					// ProcessBuilder argument.
					com.stericson.RootTools.c.b command = new com.stericson.RootTools.c.b(nginxBinary+" -c"+confFile);
					a_2.e().a(command).b();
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
				this.processBuilder = new ProcessBuilder(new String[] { nginxBinary, "-c"+confFile });
			}
		} else {
			if ((privilegedPortInUse) && (this.rootAccess) ) {
						try {
							com.stericson.RootTools.c.b command = new com.stericson.RootTools.c.b(nginxBinary+" -c"+nginxConf);
							a_2.e().a(command).b();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (TimeoutException e) {
							e.printStackTrace();
						} catch (com.stericson.RootTools.b.a e) {
							e.printStackTrace();
						}
			} else  {
				this.processBuilder = new ProcessBuilder(new String[] { nginxBinary, "-c"+nginxConf });
			}

		}
		try {
			if (this.processBuilder != null)
				this.process = this.processBuilder.start();
		} catch (IOException e) {
			Log.v("M", e.getMessage());
			e.printStackTrace(); }
	}

	/**
	 * Validates first, then refuses a name and port pair that any host file already uses.
	 * refreshHosts and scheduleHostsUpdate still run when the host was refused.
	 */
	public void addHost(String hostName, String hostPort, String docroot) {
		if ( validateDocRoot(hostName, hostPort, docroot) ) {
			boolean go = true;

			if ( hostName.equalsIgnoreCase("") ) {
				activity.postNotice( Strings.emptyHostName );
				go = false;
			} else {
				ArrayList files = listHostFiles();

				for ( int i = 0; i < files.size(); ++i ) {
					ArrayList servers = getServerNames( (File) files.get(i) );
					ArrayList ports = getListenPorts( (File) files.get(i) );

					if ( ( servers.size() > 0 ) && ( ports.size() > 0 ) )
						if ( ( hostName.equalsIgnoreCase((String) servers.get(0) ) ) && ( hostPort.equalsIgnoreCase( (String) ports.get(0) ) ) ) {
							go = false;
							activity.postNotice( Strings.hostExists );
							break;
						}
				}
			}
			if (go) {
				AssetManager assetManager = activity.getAssets();
				try {
					File nw = new File(confDir+"/"+hostName+"_host.conf");
					// An existing file of that name gets a random UUID suffix; the "__host.conf"
					// ending still contains "_host.conf", so listHostFiles finds it.
					if (nw.exists())
						nw = new File(confDir+"/"+hostName+"_"+UUID.randomUUID()+"__host.conf");
					// A name that leads outside confDir throws here; the catch prints it, and no
					// file is created.
					if (!isInConfDir(nw))
						throw new IOException("Host file is not inside " + confDir);

					BufferedInputStream in = new BufferedInputStream(assetManager.open("default_host.conf"));
					nw.createNewFile();
					AssetInstallTask.copyStream(in, new FileOutputStream(nw));
					// Each write replaces one marked block of nw in place; regenerateConfig then
					// adds an include for the new file.
					writeListenPort(hostPort, nw);
					writeDocroot(docroot, nw);
					writeServerName(hostName, nw);
					regenerateConfig();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (activity.nginxFragment != null)
				activity.nginxFragment.refreshHosts();
			scheduleHostsUpdate();
		}
	}

	/**
	 * Edits the host file in place without calling regenerateConfig, because the include list
	 * depends only on host file paths, which stay the same here.
	 */
	public void updateHost(String pathToConfFile, String hostName, String hostPort, String docroot) {
		if ( this.validateDocRoot(hostName, hostPort, docroot) ) {
			File hostConf = new File(pathToConfFile);
			if (isHostFree(hostConf, hostName, hostPort)) {
				writeServerName(hostName, hostConf);
				writeListenPort(hostPort, hostConf);
				writeDocroot(docroot, hostConf);
				scheduleHostsUpdate();
			}
			activity.nginxFragment.refreshHosts();
		}
	}

	/**
	 * Stops every process matching nginx; a new start follows only while activity.serviceStarted
	 * is set.
	 */
	public void restartServers() {
		killNginxProcess();
		reloadIfEnabled();
	}

	// Gives up root for this run; privilegedPortInUse then tells whether a host still needs it
	public static void giveUpRoot() {
		rootAccess = false;
		updatePrivilegedFlag();
	}

	public void reloadIfEnabled() {
		if (activity.serviceStarted) {
			// The flag is recomputed before the warning, and useInternalConf is set before
			// regenerateConfig, so both the warning and the rewritten file match the current hosts
			// and settings.
			updatePrivilegedFlag();
			if (( !this.rootAccess) && (privilegedPortInUse) )
				new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.warningTitle, Strings.privilegedPortsNeedRoot, "default");

			useInternalConf = (!MainActivity.settings.isExternalIni());
			regenerateConfig();
			new ServerStartTask(activity, this).start();
		}
	}

	@Override
	public boolean isRunning() {
		this.running = isProcessRunning("nginx");
		return this.running;
	}

	@Override
	public void onNoticeClosed(String tag) { }

	public void scheduleHostsUpdate() {
		// A new HostsUpdater starts only when none from an earlier call is still alive; otherwise
		// the request is dropped rather than queued.
		if ((this.updateThread == null) || (!this.updateThread.isAlive())) {
			this.updateThread = new Thread(new HostsUpdater(this));
			this.updateThread.start();
		}
	}

	/**
	 * Returns the value held now, before the newly started lookup finishes.
	 */
	public String getPublicIp() {
		new Thread(new IpLookupTask(this)).start();
		return this.publicIp;
	}

	// First port from 8000 that is used neither by a host nor by the settings
	public String findFreePort() {
		int port = 7999;
		ArrayList hostFiles = listHostFiles();
		// Example: with the FTP port "8000" and one host on 8001, ports 8000 and 8001 are busy and
		// "8002" is returned.
		for (port++; port < 65535; port++) {
			boolean busy = MainActivity.settings.getFtpPort().equalsIgnoreCase( String.valueOf(port) );
			for ( int i=0; i<hostFiles.size(); ++i ) {
				ArrayList ports = getListenPorts( (File) hostFiles.get(i) );
				// A host file without a listen line after its port marker holds no port
				int hostPort = ports.size() > 0 ? Integer.valueOf( (String) ports.get(0)).intValue() : -1;
				if ( hostPort == port ) {
					busy = true;
					break;
				}
			}
			if ( !busy )
				return String.valueOf(port);
		}
		// Reached only when every port from 8000 to 65534 is busy.
		return "9000";
	}
}
