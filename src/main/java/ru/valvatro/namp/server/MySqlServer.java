/*
 * Controls a bundled mysqld binary. It builds the binary, config, data and archive paths from
 * AppPaths, launches mysqld with the selected config file, and lists or clears its data and backup
 * files. The static useConfFile flag is shared by start and getConfigPath. updateAndStart sets it
 * from the settings before creating a ServerStartTask, so the chosen config matches the user's
 * setting.
 */
package ru.valvatro.namp.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import ru.valvatro.namp.AppPaths;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;

public final class MySqlServer extends ProcessManager implements ServerControl {
	public static final String MYSQLD_PATH = AppPaths.componentsDir + "/mysql/sbin/mysqld";
	public static final String MYSQL_DIR = AppPaths.componentsDir + "/mysql";
	public static final String MY_INI_PATH = AppPaths.iniDir + "/mysql/my.ini";
	public static final String CONF_INI_PATH = MYSQL_DIR + "/conf/my.ini";
	public static final String DATA_DIR = MYSQL_DIR + "/sbin/data";
	public static final String MYSQL_ARCHIVE_DIR = AppPaths.backupDir + "/mysql";
	public static final String MYSQL_TEMP_DIR = AppPaths.iniDir + "/mysql";
	Process process;

	/**
	 * true selects the my.ini inside the MySQL install, and false selects the one under the ini
	 * directory.
	 */
	public static boolean useConfFile = true;
	MainActivity activity;
	private boolean running = false;
	ProcessBuilder processBuilder;

	public static String getModifiedDate(File file) {
		return new Date(file.lastModified()).toString();
	}

	public static void deleteFile(File file) {
		file.delete();
	}

	/**
	 * Works depth-first: contents are removed before their directory, because File.delete does not
	 * remove a directory that still has entries.
	 */
	private void deleteRecursively(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.isDirectory()) {
					deleteRecursively(file);
				} else {
					deleteFile(file);
				}
			}
		}
		dir.delete();
	}

	public static void killMysqld() {
		ProcessManager.killProcessesMatching("mysqld");
	}

	/**
	 * Returns only the names of subdirectories. A missing data directory gives an empty list.
	 */
	public static ArrayList listDataDirs() {
		ArrayList dirNames = new ArrayList();
		File dataDir = new File(DATA_DIR);

		if (dataDir.exists()) {
			for (File dir : dataDir.listFiles()) {
				if (dir.isDirectory())
					dirNames.add(dir.getName());
			}
			return dirNames;
		} else
			return dirNames;
	}


	public static ArrayList listZipArchives() {
		File archiveDir = new File(MYSQL_ARCHIVE_DIR);
		ArrayList archives = new ArrayList();

		if (archiveDir.exists()) {
			for (File file : archiveDir.listFiles()) {
				// Matches ".zip" anywhere in the name, so "db.zip.old" is listed too. The list
				// holds File objects, not names.
				if (!file.isDirectory() && file.getName().contains(".zip"))
					archives.add(file);
			}
			return archives;
		} else
			return archives;
	}

	public static String getConfigPath() {
		return useConfFile ? CONF_INI_PATH : MY_INI_PATH;
	}

	public MySqlServer(MainActivity act) {
		activity = act;
	}

	/**
	 * Picks the config file from the settings and launches MySQL when the service is enabled.
	 */
	public final void updateAndStart() {
		if (activity.serviceStarted) {
			// An external ini turns the flag off, so the config under the ini directory is used.
			useConfFile = !MainActivity.settings.isExternalIni();
			new ServerStartTask(activity, this).start();
		}
	}

	@Override
	public final boolean isRunning() {
		// Also caches the result in running.
		return (running = isProcessRunning("mysqld"));
	}

	public final void clearData() {
		// Removes the data directory itself along with everything inside it.
		deleteRecursively(new File(DATA_DIR));
	}

	@Override
	public final void start() {
		if (useConfFile) {
			processBuilder = new ProcessBuilder(MYSQLD_PATH, "--defaults-file=" + CONF_INI_PATH, "--user=root",
                    "--language="+MYSQL_DIR + "/sbin/share/mysql/english");
		} else {
			processBuilder = new ProcessBuilder(MYSQLD_PATH, "--defaults-file=" + MY_INI_PATH, "--user=root",
                    "--language="+MYSQL_DIR + "/sbin/share/mysql/english");
		}
		try {
			process = processBuilder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If no mysqld process is found right after launching, a status line is posted to the home
		// screen.
		if (!isRunning())
			activity.postHomeText(Strings.mysqlStatusPrefix + " MySQL server...");
	}
}
