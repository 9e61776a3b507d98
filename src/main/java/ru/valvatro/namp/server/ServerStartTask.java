/*
 * Runs one server's start-up as a background AsyncTask: it keeps calling start until isRunning
 * holds, then records the server and asks the home screen to refresh. A static counter, set by
 * updateActiveCount from the enabled-server settings, tracks how many tasks are still pending, so
 * the progress indicator hides only after the last one.
 */
package ru.valvatro.namp.server;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import ru.valvatro.namp.MainActivity;

public final class ServerStartTask extends AsyncTask {
	// Servers whose start has been confirmed by any task
	private static List startedServers = new ArrayList();
	
	MainActivity activity;
	ServerControl server;
	/**
	 * Each finished task decrements this once under the startedServers lock. With nginx and PHP
	 * enabled it starts at 2, and the indicator hides when the second task finishes.
	 */
	private static int activeCount = 0;
	
	public static void updateActiveCount() {
		int activeNum = 0;
		if (MainActivity.settings.isNginxEnabled()) activeNum++;
		if (MainActivity.settings.isMySqlEnabled()) activeNum++;
		if (MainActivity.settings.isPhpFastCgiEnabled()) activeNum++;
		activeCount = activeNum;
	}
	private Void monitor() {
		boolean serverRunning;
		int tries = 0;
		while (true) {
			this.activity.setProgressVisible(true);
			serverRunning = server.isRunning();
			// With root access, this waits through up to five one-second checks for a
			// still-running server to exit before deciding whether to start it. Without root, a
			// running server is left alone.
			if (ProcessManager.rootAccess) {
				tries = 0;
				while (serverRunning) {
					++tries;
					if (tries == 6) break;
					serverRunning = server.isRunning();
					try {Thread.sleep(1000);}
					catch (InterruptedException e) {e.printStackTrace();}
				}
			}
			if (!serverRunning) {
				server.start();
			}
			try {Thread.sleep(3000);}
			catch (InterruptedException e) {e.printStackTrace();}
			// The loop ends only once the server is seen running; each failed round starts it
			// again.
			if (server.isRunning()) break;
		}
		synchronized (startedServers) {
			if (activeCount > 0) activeCount--;
			if (activeCount == 0) this.activity.setProgressVisible(false);
			startedServers.add(this.server);
		}
		publishProgress();
		return null;
	}
	public ServerStartTask(MainActivity activity, ServerControl server) {
		this.activity = activity;
		this.server = server;
	} 
 	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
    public final void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else 
            execute();
    }
	@Override
	protected final Object doInBackground(Object... params)
    {
        return monitor();
    }
	
	@Override
	protected final void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected final void onProgressUpdate(Object... values) {
    	super.onProgressUpdate(values);
    	// Refresh the home screen once the server is up
    	this.activity.homeFragment.refreshStatus();
    }
}
