/*
 * Installs the bundled server components on a background thread. It copies the data.zip asset into
 * the app data directory, unpacks it there, sets file modes and makes sure htdocs holds an
 * index.php. publishProgress sends numeric command codes, and onProgressUpdate turns them into
 * MainActivity calls on the UI thread. isFirstRun reads the install-required setting that this
 * task raises, and onPostExecute hands control to the listener, which is the activity itself.
 */
package ru.valvatro.namp;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.valvatro.namp.server.MySqlServer;
import ru.valvatro.namp.server.NetworkInterfaces;
import ru.valvatro.namp.server.PhpCgiServer;

public final class AssetInstallTask extends AsyncTask<Object, Object, Void>
{
	/**
	 * Static, so isRunning answers for the whole process; MainActivity.postNotice drops notices
	 * while it is true.
	 */
	private static boolean running = false; 

	MainActivity activity; 
	
	public AssetInstallTask(MainActivity activity)
	{
		super();
		this.activity = activity;
		this.listener = this.activity;		
	}				

	private StartupListener listener;
	
	private final String zipFileName = "data.zip";
	/**
	 * Both paths are built from AppPaths when the task is constructed, so AppPaths.initPaths must
	 * already have run, or they begin with the text null.
	 */
	private final String zipPath = AppPaths.dataDir + "/" + zipFileName;
	private final String passFilePath = AppPaths.componentsDir + "/etc/.pass";
	
	/**
	 * Copies in 64 KiB chunks until read returns -1, then closes both streams, so callers must not
	 * use either stream afterwards.
	 */
	public static void copyStream(BufferedInputStream in, FileOutputStream out) throws IOException
	{
		int len;
		byte[] buffer;
		buffer = new byte[65536];
		
		while((len = in.read(buffer, 0, 65536)) != -1)
		{
			out.write(buffer, 0, len);
		}
		
		out.close();
		in.close();
	}
	
	public static boolean isFirstRun()
	{
		// True unless the components directory exists and the install-required flag, which
		// defaults to false, is clear; a missing directory or a flag left set by an unfinished
		// install both give true.
		return new File(AppPaths.componentsDir).exists() && !MainActivity.settings.preferences.getBoolean(MainActivity.settings.installRequiredKey, false) ? false : true;
	}
	
	public static boolean isRunning()
	{
		return running;
	}
		
	private final int progressText = 1;
	private final int progressDirs = 2;
	private final int progressCommands = 3;
	private final int progressDone = 4;
	@Override 
	protected final void onProgressUpdate(Object... params)
	{
		super.onProgressUpdate(params);
		
		String text = "";
		// params[0] must be an Integer command code; params[1], when present, is the text, which
		// otherwise stays empty.
		int command = (Integer)params[0]; 
		if(params.length > 1) text = (String) params[1];
				
		switch (command)
		{
			case progressText:
				activity.showHomeText(text);break;
			case progressDirs:
				activity.prepareInstall();
			break;
			case progressCommands:
				activity.finishInstall();
			break;
			case progressDone:
				activity.clearHomeText();
			break;
		}
	}
	
	private Void installComponents()
	{
		running = true;
		//Stays set until the extraction below completes, so a failed install runs again
		MainActivity.settings.setInstallRequired(true);
		
		//Copy zip archive to disk
		AssetManager am = activity.getAssets();	  		
  		try
  		{
  			BufferedInputStream bis = new BufferedInputStream(am.open(zipFileName));
  			File f = new File(zipPath);
  			f.delete();
  			f.createNewFile();
  			FileOutputStream fos = new FileOutputStream(f);
  			
  			copyStream(bis, fos);  			
  		}
  		catch (IOException e) 
  		{
			e.printStackTrace();
		}
  		
  		try
  		{
  			FileInputStream fis = new FileInputStream(zipPath);
  			ZipInputStream zip = new ZipInputStream(fis);
  			ZipEntry ze;
  			byte[] buffer = new byte[65536];  		  			  			  			
  			
  			String mySqlDbPath = AppPaths.dataDir + "/components/mysql/sbin/data/mysql/user.frm";
  			// An existing MySQL user table marks an earlier install, so its database entries are
  			// skipped below and the existing databases are kept.
  			boolean updated = new File(mySqlDbPath).exists();
  			
  			//Clear the text view 
  			publishProgress(progressDone);  			
  			publishProgress(progressText, Strings.installStartText);
  			
  			publishProgress(progressDirs); 			
  			publishProgress(progressText, Strings.installExtractText);
  			
  			while ((ze = zip.getNextEntry()) != null) 
  			{
	  			// Entries are written relative to dataDir. File entries get no parent folders
	  			// here, so each directory entry must come before its files; otherwise
	  			// createNewFile throws and the outer catch ends the unpack with the install flag
	  			// still set.
	  			if(ze.isDirectory())
	  			{
	  				//Create directory
	  				File folder = new File(AppPaths.dataDir + "/" + ze.getName());
	  				if (!folder.isDirectory()) folder.mkdirs();	  				
	  				continue;
	  			}

	  			//Skip data/mysql if exists
	  			if(ze.getName().indexOf("data/mysql/") != -1 && updated) continue;
	  			
	  			//Skip the .pass file if it exists
	  			String fileName = AppPaths.dataDir + "/" + ze.getName();
	  			// Matches the entry components/etc/.pass, since passFilePath is dataDir plus that
	  			// name.
	  			if(fileName.equalsIgnoreCase(passFilePath) && new File(fileName).exists()) continue;
	  			
	  			//Create file
	  			File f = new File(fileName);  			
	  			f.delete();
	  			f.createNewFile();
	  			
	  	  		
	  			FileOutputStream fos = new FileOutputStream(f);  			
	  					
	  			publishProgress(progressText, ze.getName() + "...");
	  			
	  			while(true)
	  			{
		  			int len;
		  			if((len = zip.read(buffer)) == -1) break;
		  			fos.write(buffer, 0, len);
	  			}
	  			
	  			zip.closeEntry();	
	  			fos.close();
	  		}
  			zip.close();
  			
  			publishProgress(progressText, Strings.installPermissionsText);
  			
  			//Ensure permissions
			Runtime runtime = Runtime.getRuntime();
			// Executables and tmp get mode 777, msmtprc gets 600 so only the owner can read it,
			// and the MySQL config gets 644; each exec starts a separate process.
			runtime.exec("chmod 777 " + PhpCgiServer.cgiPath);
			runtime.exec("chmod 777 " + NetworkInterfaces.nginxBinary);
			runtime.exec("chmod 777 " + MySqlServer.MYSQLD_PATH);
			runtime.exec("chmod 777 " + AppPaths.mysqlMonitorPath);
			runtime.exec("chmod 777 " + AppPaths.msmtpPath);
			runtime.exec("chmod 777 " + AppPaths.tmpDir);
			runtime.exec("chmod 600 " + PhpCgiServer.msmtprcPath);
			runtime.exec("chmod 644 " + MySqlServer.CONF_INI_PATH);		
			
  			new File(zipPath).delete();	
			// Reached only when no IOException occurred, so the next isFirstRun returns false as
			// long as the components directory exists.
			MainActivity.settings.setInstallRequired(false);
  		} 
  		catch (FileNotFoundException e) 
  		{
  			e.printStackTrace();  			
		} 
  		catch (IOException e)
  		{
			e.printStackTrace();
		}
  		

		new File(AppPaths.htdocsDir).mkdirs();
		
		//Write an index.php to htdocs
		try
  		{
			//Only if no page exist...
			File f = new File(AppPaths.htdocsDir + "/index.php");
			// Runs even if extraction failed, and an existing user page is never overwritten.
			if(!f.exists())
			{
				BufferedInputStream bis = new BufferedInputStream(am.open("index.php"));
				f.createNewFile();
	  			FileOutputStream fos = new FileOutputStream(f);
	  			copyStream(bis, fos);
	  			bis.close();
	  			fos.close();
			}
		}
  		catch (IOException e) 
  		{
			e.printStackTrace();
		}		
  		  			 

		publishProgress(progressText, Strings.installDoneText);
		running = false;
		
		return null;
	}

	@Override 
	protected final Void doInBackground(Object... params)
	{
		return installComponents(); 
	}
	
	@Override 
	protected final void onPostExecute(Void v)
	{	
		// Runs on the UI thread; MainActivity hides the spinner and runs its startup checks.
		listener.onStartupComplete();
		super.onPostExecute(v);
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
	}
	
}
