/*
 * Holds the absolute paths used across the app as static strings, all filled by initPaths; until
 * that call every field except ftpTag is null. App-private items such as components and tmp sit
 * under the app data directory, while user-visible folders such as namp and htdocs sit under
 * external storage.
 */
package ru.valvatro.namp;

import android.os.Environment;

public final class AppPaths
{
	public static String externalRoot; //Android external storage root mount
	public static String dataDir; //Application data directory base
	public static String componentsDir;
	public static String tmpDir;
	public static String nampDir; //Base user directory	
	public static String iniDir; //Ini directory (branch)
	public static String logDir; //Logs directory (branch)
	public static String mysqlMonitorPath; //path to MySQL monitor/console
	public static String msmtpPath; //path to msmtp 
	public static String backupDir;
	public static String phpMyAdminDir;	
	public static String adminerDir;
	public static String fileManagerDir;
	public static String htdocsDir;
	public static String tmpNampDir;
	public static String ftpTag = "NAMPFTP";
	
	/**
	 * Must run after MainActivity.appContext is assigned, because dataDir is read from it;
	 * MainActivity.onCreate keeps that order.
	 */
	public static void initPaths()
	{
        externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        dataDir = MainActivity.appContext.getApplicationInfo().dataDir;
        componentsDir = dataDir + "/components";
        tmpDir = dataDir + "/tmp";
        nampDir = externalRoot + "/namp";        
        iniDir = nampDir + "/ini";
        logDir = nampDir + "/log";
        mysqlMonitorPath = componentsDir + "/mysql/sbin/mysql-monitor";
        msmtpPath = componentsDir + "/msmtp/bin/msmtp";
        backupDir = nampDir + "/backup";
        phpMyAdminDir = nampDir + "/tools/phpMyAdmin";
        adminerDir = nampDir + "/tools/adminer";
        fileManagerDir = nampDir + "/tools/phpFileManager";
        // htdocs sits beside namp under the external root, not inside it.
        htdocsDir = externalRoot + "/htdocs";
        tmpNampDir = nampDir + "/tmp";        
	}
}
