/*
 * Starts and watches the PHP FastCGI process for the app's web stack. launch reads the settings to
 * pick which php.ini to pass, then hands this object to ServerStartTask, which calls start and
 * polls isRunning on a background thread until the process shows up in the ps listing. start binds
 * php-cgi to a Unix socket under the data directory and sets its worker environment. killPhpCgi
 * stops every listed process whose line contains php-cgi.
 */
package ru.valvatro.namp.server;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import ru.valvatro.namp.AppPaths;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;

public final class PhpCgiServer extends ProcessManager implements ServerControl {
	public static final String cgiPath = AppPaths.componentsDir + "/php/sbin/php-cgi";
	public static final String phpDir = AppPaths.componentsDir + "/php";
	public static final String sdIniPath = AppPaths.iniDir + "/php/php.ini";
	public static final String confIniPath = phpDir + "/conf/php.ini";
	public static final String phpDataDir = AppPaths.iniDir + "/php";
	public static final String socketPath = AppPaths.dataDir + "/php.sock";
	public static final String sessionsDir = AppPaths.nampDir + "/sessions";
	public static final String msmtprcPath = AppPaths.componentsDir + "/msmtp/etc/msmtprc";
	
	/**
	 * Shared by all instances: true selects confIniPath and false selects the copy under iniDir.
	 * launch rewrites it before each start.
	 */
	public static boolean useConfIni = true;
	public boolean running = false;
	MainActivity activity;
	Process phpProcess;
	ProcessBuilder processBuilder;
	
	public static void killPhpCgi() {
		killProcessesMatching("php-cgi");
	}
	public static String getIniPath() {
		if (useConfIni) return confIniPath;
		else return sdIniPath;
	}
	public PhpCgiServer(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void start() {
		// Cleanup
		new File(socketPath).delete();
		
		// Launch
		if (useConfIni) processBuilder = new ProcessBuilder(cgiPath, "-b" + socketPath, "-c" + confIniPath);
		else processBuilder = new ProcessBuilder(cgiPath, "-b" + socketPath, "-c" + sdIniPath);
		try {
			if (processBuilder != null) {
				Map<String, String> env = processBuilder.environment();
				// Four FastCGI children, each restarted after 10000 requests; TMPDIR points
				// php-cgi at the app's own temp directory.
				env.put("PHP_FCGI_CHILDREN", "4");
				env.put("PHP_FCGI_MAX_REQUESTS", "10000");
				env.put("TMPDIR", AppPaths.tmpDir);
				phpProcess = processBuilder.start();
			}
		} catch (IOException e) {e.printStackTrace();
		}
		// isRunning matches any ps line containing php-cgi, so a process left over from an earlier
		// launch also counts as running.
		if (!isRunning()) activity.postHomeText(Strings.statusPrefix + " PHP FastCGI server...");
	}
	@Override
	public final boolean isRunning() {
		running = isProcessRunning("php-cgi");
		return running;
	}
	public final void launch() {
		if (!activity.serviceStarted) return;
		
		// Choose which php.ini to use
		useConfIni = !(MainActivity.settings.isExternalIni());
		
		new ServerStartTask(activity, this).start();
	}
}
