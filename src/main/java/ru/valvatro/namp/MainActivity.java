/*
 * Runs the app's single screen: an action-bar list swaps fragments into content_frame, and the
 * activity exposes itself and shared state (instance, settings, preferences, appContext) through
 * statics that other classes read. onCreate builds paths, directories, the four server
 * controllers, the tray notification and a Wi-Fi lock. On the first creation in the process it
 * then either starts AssetInstallTask, which later returns through onStartupComplete, or goes
 * straight to runStartupChecks. runStartupChecks starts the enabled services when activated;
 * otherwise it launches an update check whose onResult may start them. It also drives the rate
 * prompt and the about dialog for a new version code, and activation outcomes arrive through
 * onActivationResult.
 */
package ru.valvatro.namp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.valvatro.namp.activation.SerialCallback;
import ru.valvatro.namp.activation.SerialCheckTask;
import ru.valvatro.namp.activation.UpdateChecker;
import ru.valvatro.namp.activation.UpdateListener;
import ru.valvatro.namp.dialog.NoticeDialog;
import ru.valvatro.namp.dialog.NoticeListener;
import ru.valvatro.namp.storage.DeviceIds;
import ru.valvatro.namp.license.PurchaseActivation;
import ru.valvatro.namp.screens.FtpFragment;
import ru.valvatro.namp.screens.HomeFragment;
import ru.valvatro.namp.screens.MySqlFragment;
import ru.valvatro.namp.screens.NginxFragment;
import ru.valvatro.namp.screens.PhpFragment;
import ru.valvatro.namp.screens.SettingsFragment;
import ru.valvatro.namp.screens.ToolsFragment;
import ru.valvatro.namp.server.FtpController;
import ru.valvatro.namp.server.MySqlServer;
import ru.valvatro.namp.server.NetworkInterfaces;
import ru.valvatro.namp.server.PhpCgiServer;
import ru.valvatro.namp.server.ProcessManager;
import ru.valvatro.namp.server.ServerStartTask;

public class MainActivity extends BillingWrapper
		implements AdapterView.OnItemClickListener, ActionBar.OnNavigationListener, NoticeListener, StartupListener, SerialCallback, UpdateListener
{
	public static int currentSection = 0;
	/**
	 * Static, so it survives recreation of the activity within one process; onCreateOptionsMenu
	 * clears it, and later onCreate calls then skip the install, the startup checks and the
	 * receiver registration.
	 */
	private static boolean startupPending = true;
	/**
	 * These statics are assigned in onCreate and read by other classes; for example,
	 * AssetInstallTask reads settings and AppPaths.initPaths reads appContext.
	 */
	public static SharedPreferences preferences;
	public static MainActivity instance;
	public static Settings settings;
	public static Context appContext;
	
	public static String fontPath = "fonts/roboto_light.ttf";	
	public Typeface typeface; 
	public Resources resources;
	/**
	 * Set true once services are launched after an activation check, a trial result or a
	 * successful activation.
	 */
	public boolean serviceStarted = false;

	public NetworkInterfaces nginxController;
	public PhpCgiServer phpController;
	public MySqlServer databaseController;
	public FtpController ftpController;
	public WifiManager.WifiLock wifiLock;

	public final void applyTypeface(ToggleButton togglebutton)
	{
		togglebutton.setTypeface(typeface);
	}
	
	public final void applyTypeface(Button button)
	{
		button.setTypeface(typeface);
	}

	public NginxFragment nginxFragment;
	public HomeFragment homeFragment; 
	public SettingsFragment settingsFragment;	
	public FtpFragment ftpFragment;
	public ActivityHolder activityHolder;
	/**
	 * Registered only inside the startup block of onCreate and again in onRestart; onStop
	 * unregisters it and ignores the IllegalArgumentException thrown when it is not registered.
	 */
	private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	/**
	 * Non-null means the tray notification is shown: showNotification returns early while it is
	 * set, and cancelNotification resets it so the notification can be posted again.
	 */
	private NotificationManager notificationManager;

	public Strings strings;
	  
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){}  
	  
	/**
	 * Keeps the new fragment in homeFragment so that ConnectivityReceiver and the result callbacks
	 * refresh the one on screen.
	 */
	public final void showHomeFragment()
	{
		homeFragment = new HomeFragment();
		replaceFragment(homeFragment);
	}

	/**
	 * commit only schedules the replacement, so the new fragment's views do not exist yet when
	 * this returns.
	 */
	private void replaceFragment(Fragment fragment)
 	{		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();	
	}

 	/**
 	 * Positions follow the order of main_menu_array as built in setupActionBar; item 7 quits by
 	 * stopping stale servers, removing the notification, stopping FTP and ending the process with
 	 * System.exit.
 	 */
 	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		switch (itemPosition)
		{						
			case 0: showHomeFragment(); break;
			case 1: nginxFragment = new NginxFragment(); replaceFragment(nginxFragment); break;
			case 2: replaceFragment(new MySqlFragment()); break;
			case 3: replaceFragment(new PhpFragment()); break;
			case 4: ftpFragment = new FtpFragment(); replaceFragment(ftpFragment); break;
			case 5: replaceFragment(new ToolsFragment()); break;
			case 6: replaceFragment(new SettingsFragment()); break;
			case 7: 
				ProcessManager.killStaleServers(Process.myPid()); 
				cancelNotification(); 
				ftpController.stopFtpService(); 
				System.exit(0); 
				return false;
		}
		return false;	
	}
	 
	/**
	 * Posts to the UI thread; while AssetInstallTask is running the message is dropped, not
	 * queued. The title is always incompatibleDeviceTitle.
	 */
	public final void postNotice(final String msg)
	{
		 runOnUiThread(new Runnable() {public void run() 
		 {			   
			 if (AssetInstallTask.isRunning()) return; //Wait for assets to install
			 NoticeDialog nd = new NoticeDialog();			 
			 nd.showNotice(MainActivity.this, getSupportFragmentManager(), Strings.incompatibleDeviceTitle, msg, "default");
		 }});		
	}
	
	/**
	 * Callable from any thread, because the work is posted to the UI thread; the HTML text gets a
	 * trailing newline and the scroll view then jumps to the bottom, and nothing happens when the
	 * home view is absent.
	 */
	public final void postHomeText(final String msg)
	{	  
		runOnUiThread(new Runnable() {public void run() 
		{			   
			TextView hsTv = (TextView) findViewById(R.id.homeScreenTextView);
			if (hsTv == null) return; //Home is not on screen
			hsTv.append(Html.fromHtml(msg));	
			hsTv.append("\n");
			ScrollView ssv = (ScrollView) findViewById(R.id.homeScreenScrollView);			
			ssv.scrollTo(0, hsTv.getBottom());				
		}});		
	}

	/**
	 * Invoked by AssetInstallTask.onPostExecute on the UI thread once installation ends.
	 */
	@Override
	public final void onStartupComplete()
	{
		setProgressVisible(false);
		runStartupChecks();		
	}
	
	public final void setProgressVisible(final boolean visible)
	{
		runOnUiThread(new Runnable() {public void run()
 		{
 			setSupportProgressBarIndeterminateVisibility(visible);
		}});
	}
	
	@SuppressLint("NewApi")
	public final void showNotification() 
	{
		// Skipped when the notification is already shown or when the hide-tray-icon setting is on.
		if (notificationManager != null || settings.isHideTrayIcon()) return;
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		PackageInfo pi = null;
		try {pi = getPackageManager().getPackageInfo(getPackageName(), 0);} 
		catch (PackageManager.NameNotFoundException ne) {ne.printStackTrace();}
		
        int sdk = android.os.Build.VERSION.SDK_INT;   
		// Tapping the notification relaunches this activity with the intent that started it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getIntent(), 0);
		
        // API 16 and newer use Notification.Builder, and older releases use the Notification
        // constructor with setLatestEventInfo; both post id 1 with FLAG_ONGOING_EVENT, so the user
        // cannot swipe it away.
        if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
        	//JellyBean and newer
        	 Resources res = MainActivity.this.getResources();
        	 Notification.Builder builder = new Notification.Builder(MainActivity.this);

        	 builder.setContentIntent(contentIntent)
        	            .setSmallIcon(R.drawable.small_icon)
        	            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.white))
        	            .setTicker("NAMP v"+pi.versionName)
        	            .setWhen(System.currentTimeMillis())
        	            .setAutoCancel(false)
        	            .setContentTitle("NAMP")
        	            .setContentText(Strings.notificationText);
        	 Notification n = builder.build();
        	 n.flags |= Notification.FLAG_ONGOING_EVENT;
        	 notificationManager.notify(1, n);
        }
        else
        {
        	 Notification notify = new Notification(R.drawable.white, "NAMP v"+pi.versionName, System.currentTimeMillis());
             notify.setLatestEventInfo(getApplicationContext(), "NAMP", Strings.notificationText, contentIntent);
             notify.flags |= Notification.FLAG_ONGOING_EVENT;
             notificationManager.notify(1, notify);  
        }
    }

	public final void cancelNotification()
	{
		// cancelAll removes every notification this app has posted, not only id 1.
		if (notificationManager != null) notificationManager.cancelAll();
		notificationManager = null;
	}
	
	   @Override
	    protected void onStop()
	    {
		   //Remove connectivity listener
		   try {unregisterReceiver(connectivityReceiver);}
		   catch(IllegalArgumentException iae){} //Ok, we don't have a receiver registered
		   
	       super.onStop();
	    }

	   @Override
	    protected void onRestart()
	    {
		   //Listen again for connectivity changes after onStop removed the listener
		   registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	       super.onRestart();
	    }
	
    
    /**
     * Called after installation or directly from onCreate. An activated install starts services at
     * once; otherwise a compatible device runs UpdateChecker, whose verdict comes back through
     * onResult, and an incompatible device only gets a notice.
     */
    private void runStartupChecks()
    {
    	//Check if we are activated    	
    	ProcessManager.killStaleServers(Process.myPid());
    	if(SerialCheckTask.isActivated(appContext))
    	{
    		serviceStarted = true;
    		startEnabledServices();
    	}
    	else
    	{
			//Are we a compatible device?
			if(DeviceIds.isCompatible(this))
			{				
				new UpdateChecker(this).startCheck();
			}
			else
			{
				NoticeDialog nd = new NoticeDialog();
				nd.showNotice(this, getSupportFragmentManager(), Strings.incompatibleDeviceTitle, Strings.incompatibleDeviceMessage, "default");
			}
    	}
    	    	
		//Decrement the startup count for the rate dialog
    	int count = settings.preferences.getInt(settings.countStartBeforeRateKey, 2);
    	//-1 means the rate dialog is no longer shown
    	if(count != -1)
    	{
    		//If > 0, decrement time
    		if(count > 0)
    		{
    			// With the default of 2, the first two startups save 1 and then 0, and the third
    			// shows the dialog; -1 turns the dialog off for good.
    			count--;    			
    			settings.setCountStartBeforeRate(count);    			    			
    		}
    		//If == 0, show rate dialog
    		else if(count == 0)
    		{
    			AlertDialog.Builder builder;
    			
    			//API level 10 uses a themed context for the dialog
    			if(Build.VERSION.SDK_INT == 10)    			
    			{
    				// API 10 gets the dialog theme through a wrapped context and keeps its own
    				// message colour, as the SDK check further down shows.
    				ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.dialogTheme); 
    				builder = new AlertDialog.Builder(ctw);     				    				 
    			} 
    			else
    			{
    				builder = new AlertDialog.Builder(this);
    			}
				
                builder.setTitle(Strings.rateTitle);
                builder.setMessage(Strings.rateMessage);
                builder.setNegativeButton(Strings.rateNeverButton, new DialogInterface.OnClickListener()
                {	 
					public void onClick(DialogInterface dialog, int which)
                    {
                        //Set startup count to -1
                		settings.setCountStartBeforeRate(-1);                    	
                        dialog.dismiss();
                    }
                });
 
                 builder.setPositiveButton(Strings.rateNowButton, new DialogInterface.OnClickListener()
                {
                     public void onClick(DialogInterface dialog, int which)
                     {
     					//Set startup count to -1
                 		settings.setCountStartBeforeRate(-1);
                         
                         //Open URL for market page 
     					Intent goMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName()));
    					try {startActivity(goMarket);}
    					catch (ActivityNotFoundException e) {e.printStackTrace();} //No app store on this device
                         
                         //Dismiss dialog
                         dialog.dismiss();
                     }
                 });
 
                 builder.setNeutralButton(Strings.rateLaterButton, new DialogInterface.OnClickListener()
                 {
                     public void onClick(DialogInterface dialog, int which)
                     {
                     	// Later restarts the countdown, so the dialog returns after two more
                     	// startups.
                     	settings.setCountStartBeforeRate(2);                     	                     	
                         dialog.dismiss();                         
                     }
                 });
                            
                
                AlertDialog alert = builder.create();                       
                alert.show();  
                
				// The message and button views exist only after show, so they are styled here.
				TextView messageText = (TextView) alert.findViewById(android.R.id.message);                
				messageText.setTypeface(typeface);
				if(Build.VERSION.SDK_INT != 10)
				{
	                messageText.setTextColor(resources.getColor(R.color.main_screen_text_color));
				}
                
				// button1, button2 and button3 are the positive, negative and neutral buttons;
				// each is null-checked before styling.
				int[] btIds = new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3};                
                for(int i = 0; i < btIds.length; i++)
                {
                	 Button bt = (Button)alert.findViewById(btIds[i]);
                	 if(bt != null)
                	 {
	                	 bt.setTypeface(typeface);
	                	 bt.setTextColor(resources.getColor(R.color.main_screen_text_color));
                	 }
                }                    			    			                        		                   
    		}
    	}
    	
		//Check for new version
    	boolean newVersion = false;
    	// With the default of 0, a fresh install with a positive version code shows the about
    	// dialog; if the package lookup fails, thisVersionNumber stays 0 and no dialog appears.
    	int lastVersionNumber = settings.preferences.getInt(settings.lastVersionNumberKey, 0);
    	int thisVersionNumber = 0;

    	try
		{			
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			thisVersionNumber = pInfo.versionCode;
		}
		catch (Exception e){}	
    	
    	if(thisVersionNumber > lastVersionNumber) newVersion = true;
    	
    	//if yes, display about dialog
    	if(newVersion)
    	{
    		showAboutDialog();
    		// Storing the code means the dialog shows once per higher version code.
    		settings.editor.putInt(settings.lastVersionNumberKey, thisVersionNumber);
    		settings.editor.commit();
    	}
    	
    	//Seasonal discount notice
    	if(!SerialCheckTask.isActivated(appContext)) 
    	{
    		//Get the date
    		GregorianCalendar cal = new GregorianCalendar();
    		
    		// MONTH is zero-based, hence the +1; the two strict bounds below then admit a single
    		// month value, and only in one fixed year.
    		int month = cal.get(GregorianCalendar.MONTH) + 1;
    		int year = cal.get(GregorianCalendar.YEAR);
    		    		  		
    		if(7 < month && month < 9 && year == 2013)
    		{
    			NoticeDialog nd = new NoticeDialog();
    			nd.showNotice(this, getSupportFragmentManager(), Strings.noticeTitle, Strings.discountMessage, "discount_dialog");
    		}
    	}
    }
	
	public final void showAboutDialog()
	{
	  	 String msg = Strings.aboutMessage;
		    
		NoticeDialog nd = new NoticeDialog();
		nd.showNotice(this, getSupportFragmentManager(), Strings.aboutTitle, msg, "about_namp");		  
	}
 
	/**
	 * Both host methods forward their arguments unchanged to the NetworkInterfaces controller.
	 */
	public final void addHost(final String hostName, final String port, final String docRoot)
	{
		nginxController.addHost(hostName, port, docRoot);
	}
	 
	public final void updateHost(final String hostFilePath, final String hostName, final String port, final String docRoot)
	{
		nginxController.updateHost(hostFilePath, hostName, port, docRoot);
	}
	
	/**
	 * Runs on the UI thread via onProgressUpdate and does nothing when the home view is not shown.
	 */
	public final void clearHomeText()
	{
		TextView hsTv = (TextView) findViewById(R.id.homeScreenTextView);
		if(hsTv != null) hsTv.setText("");
	}
	
	/**
	 * Unlike postHomeText, this adds no newline and must be called on the UI thread, because it
	 * looks up views directly; the append and the scroll are posted to the UI queue in that order.
	 */
	public final void showHomeText(final String msg)
	{
		//Post text to HomeScreen fragment
		final TextView hsTv = (TextView) findViewById(R.id.homeScreenTextView);
		if(hsTv != null) 
		{
			hsTv.post(new Runnable() {
			    public void run() {
			       hsTv.append(Html.fromHtml(msg));
			    }
			});
			
			final ScrollView ssv = (ScrollView) findViewById(R.id.homeScreenScrollView);
			ssv.post(new Runnable() {
			    public void run() {			          
			          ssv.scrollTo(0, hsTv.getBottom());	
			    }
			});
		}
	}
	
	public static void prepareInstall()
	{
	}
	
	public static void finishInstall()
	{
	}

	@SuppressLint("DefaultLocale")
	public final String getLocalIpAddress()
  	{
  		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
  		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
  		  		
  		long ip = connectionInfo.getIpAddress();

  		// Adding 2^32 reads a negative int as unsigned; for example, -1 becomes 4294967295, so
  		// every octet is 255.
  		if(ip < 0) ip += 4294967296L;
  		

  		int b4 = (int) (ip & 0xff);
  		int b3 = (int) ((ip >> 8) & 0xff);
  		int b2 = (int) ((ip >> 16) & 0xff);
  		int b1 = (int) ((ip >> 24) & 0xff);

  		return String.format("%d.%d.%d.%d", b4, b3, b2, b1);
  	}
	
  	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
  	{
  		super.onRestoreInstanceState(savedInstanceState);
	}
  	
  	@Override
	public void onSaveInstanceState(Bundle outState)
  	{
		super.onSaveInstanceState(outState);
	} 
  	
  	/**
  	 * Does not call super, so the activity is not finished; Back sends the user to the home screen
  	 * and this activity stays alive.
  	 */
  	@Override
  	public void onBackPressed()
  	{  		
  		Intent startMain = new Intent(Intent.ACTION_MAIN);
  		startMain.addCategory(Intent.CATEGORY_HOME);
  		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  		startActivity(startMain);
  	}
    
	@Override
	protected void onDestroy()
	{
		cancelNotification();
		// Releases the lock only if it is held, because releasing an unheld reference-counted lock
		// throws.
		if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate so the action bar views use it.
		setTheme(R.style.actionBarTheme);
		super.onCreate(savedInstanceState);

		//Mandatory for access to self from other modules
		instance = this;
		
		// permitAll lets disk and network calls run on the UI thread without StrictMode penalties.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		
		resources = getResources();
	    typeface = Typeface.createFromAsset(getAssets(), fontPath);	    	    
		strings = new Strings(resources);

		// Window features must be requested before setContentView, which is why this call precedes
		// it.
		requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_INDETERMINATE_PROGRESS);  		
		
		setContentView(R.layout.activity_main);
		
        setupActionBar();

        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // settings and appContext must exist before AppPaths.initPaths, which reads appContext,
        // and before any AssetInstallTask, which reads settings.
        settings = new Settings(preferences);

        //Initialize paths
        AppPaths.initPaths();
		
		//Create namp directories
        new File(AppPaths.nampDir).mkdirs();
        // mkdirs creates missing parents and returns false when the directory already exists, so
        // repeated starts leave existing folders as they are.
        new File(AppPaths.backupDir).mkdirs();
        new File(AppPaths.backupDir + "/mysql").mkdirs();
        new File(AppPaths.iniDir).mkdirs();
        new File(AppPaths.logDir + "/nginx").mkdirs();
        new File(AppPaths.logDir + "/mysql").mkdirs();
        new File(AppPaths.logDir + "/msmtp").mkdirs();
        new File(PhpCgiServer.sessionsDir).mkdirs();
        new File(AppPaths.tmpNampDir).mkdirs();

		activityHolder = new ActivityHolder(this);

		// Built after the paths are set; each controller receives this activity.
		nginxController = new NetworkInterfaces(this);
		phpController = new PhpCgiServer(this);
		databaseController = new MySqlServer(this);
		ftpController = new FtpController(this);
    	
		//Show the persistent system notification
        showNotification();

        homeFragment = new HomeFragment();  		
  		replaceFragment(homeFragment);
	    
        //Create WiFi lock
  		WifiManager mwm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
  		final String WIFI_LOCK_TAG = "NAMPWifiLock";
  		// WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held; the wifi-lock
  		// setting decides whether the lock is taken now.
  		wifiLock = mwm.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
  		
    	if(wifiLock != null)
    	{
    		if(settings.isWifiLock()) wifiLock.acquire();
    		else if(wifiLock.isHeld()) wifiLock.release();
    	}        	
        	        	        
    	//Run main initialization code (installing source data)    	
   		if(startupPending)
   		{
   			// Runs only on the first onCreate in the process, before the options menu clears
   			// startupPending.
   			ProcessManager.killStaleServers(Process.myPid());
   			
   			if(settings.isAllowRoot()) ProcessManager.isRootAvailable();
   			
	    	// On a first run this shows the spinner and installs in the background, and
	    	// onStartupComplete later runs the checks; otherwise the checks run now.
	    	if(AssetInstallTask.isFirstRun())
	        {            	
	        	setProgressVisible(true);
	        	new AssetInstallTask(this).execute();
	        }
	        else
	        {	
	        	//We're already installed, so go on
	        	runStartupChecks();
	        }

	    	//Register new wifi / connectivity listener
	  		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);	  		
	  		registerReceiver(connectivityReceiver, intentFilter);
	  		
	  		//Minimize at startup
	  		if(settings.isStartMinimized()) moveTaskToBack(false);
	    }
	}
	
	/**
	 * Uses the resources field, so onCreate must set it first. Each menu label becomes a
	 * NavigationItem whose map holds the label under key 0, added in array order, which fixes the
	 * positions that onNavigationItemSelected expects.
	 */
	private void setupActionBar()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
	
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.empty_space_menu));
		
	 	getSupportActionBar().setDisplayShowHomeEnabled(true);
	        
	    Context context = getSupportActionBar().getThemedContext();
	    
		String[] menuItems = resources.getStringArray(R.array.main_menu_array);
		Map<Integer, String> menuMap = new HashMap<Integer, String>();		
		MenuAdapter adapter = new MenuAdapter(this, context);

		for(int idx=0; idx < menuItems.length; idx++)
		{			
			Map<Integer,String> m = new HashMap<Integer,String>();
			m.put(0, menuItems[idx]);
			adapter.add(new NavigationItem(this, m));
		}

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST); 
		getSupportActionBar().setListNavigationCallbacks(adapter, this);		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_shape));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		 // Request code 0 is the purchase flow: only RESULT_OK activates, any other result for it
		 // is dropped, and every other request code goes to BillingWrapper.
		 if (requestCode == 0)
		 {
			  if (resultCode == RESULT_OK) 
			  {
				  	PurchaseActivation.isActivated = true;
				  	new PurchaseActivation(this);
				  	PurchaseActivation.activate();
			  }
		 }
		 else 
         {
             super.onActivityResult(requestCode, resultCode, data);
         }  
	 }
	
    /**
     * Clearing startupPending here ends the one-time startup block for the rest of the process.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) 
    {
        startupPending = false;
        return true;
    }

	@Override public void onNoticeClosed(String msg) 
	{		
	}

	/**
	 * Result codes from UpdateChecker: 0 is an active trial, shown with the days, hours and
	 * minutes left, after which services start; 1 is a failed check; 2 is expiry. Any other value
	 * does nothing.
	 */
	@Override
	public final void onResult(int resultCode)
	{
		String dateString = "";
		if(resultCode == 0)
		{			
			// remainingTimeFormat is filled first and then nested into trialMessageFormat.
			dateString = String.format(Strings.remainingTimeFormat, UpdateChecker.getRemainingDays(), UpdateChecker.getRemainingHours(), UpdateChecker.getRemainingMinutes());
			
			NoticeDialog nd = new NoticeDialog();			 
		    nd.showNotice(this, getSupportFragmentManager(), Strings.noticeTitle, String.format(Strings.trialMessageFormat, dateString), "default");
			
			serviceStarted = true;
			startEnabledServices();
			
			if(homeFragment != null) homeFragment.refreshStatus();
		}
		if(resultCode == 1)
		{
			
			NoticeDialog nd = new NoticeDialog();			 
		    nd.showNotice(this, getSupportFragmentManager(), Strings.checkFailedTitle, Strings.checkFailedMessage, "default");
			if(homeFragment != null) homeFragment.refreshStatus();
		}
		if(resultCode == 2)
		{
			NoticeDialog nd = new NoticeDialog();			 
		    nd.showNotice(this, getSupportFragmentManager(), Strings.expiredTitle, Strings.expiredMessage, "default");
		}		
	}
	
	private void startEnabledServices()
	{
		// The active count is updated before any service starts; each service then starts only if
		// its setting is on.
		ServerStartTask.updateActiveCount();
		
		if(settings.isNginxEnabled()) nginxController.reloadIfEnabled();
		if(settings.isMySqlEnabled()) databaseController.updateAndStart();
		if(settings.isPhpFastCgiEnabled()) phpController.launch();
		if(settings.isFtpEnabled()) ftpController.start();
	}

	@Override
	public final void onActivationResult(int resultCode)
	{		
		// Codes 0, 1 and 3 show error notices with different messages, and only 2 saves the
		// activation and starts services. nd is declared in case 0 yet reused in later cases,
		// because a switch body is one scope.
		switch (resultCode)
		{
			case 0:
				NoticeDialog nd = new NoticeDialog();			 
			    nd.showNotice(this, getSupportFragmentManager(), Strings.activationErrorTitle, Strings.activationErrorMessage, "default");
			break;
			
			case 1:				
				nd = new NoticeDialog();			 
			    nd.showNotice(this, getSupportFragmentManager(), Strings.activationErrorTitle, Strings.activationInvalidMessage, "default");
			break;
			
			case 2: 
				//Save the activation and start services
				SerialCheckTask.saveActivation(appContext);								
				serviceStarted = true;
				startEnabledServices();
				
				nd = new NoticeDialog();
			    nd.showNotice(this, getSupportFragmentManager(), Strings.activationSuccessTitle, Strings.activationSuccessMessage, "default");
			    			    
				if(homeFragment != null) homeFragment.refreshStatus();    
			
			break;
			
			case 3:
				nd = new NoticeDialog();			 
			    nd.showNotice(this, getSupportFragmentManager(), Strings.activationErrorTitle, Strings.activationFailedMessage, "default");
			break;			
		}		
	}
}
