/*
 * Reacts to connectivity broadcasts by reading the NetworkInfo extra and refreshing the home
 * fragment's status only when that extra describes Wi-Fi; MainActivity registers it in onCreate
 * and onRestart and unregisters it in onStop.
 */
package ru.valvatro.namp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityReceiver extends BroadcastReceiver
{
	final MainActivity activity;
	
	ConnectivityReceiver(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{		
		NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		int type = networkInfo.getType();		
		if(type == ConnectivityManager.TYPE_WIFI)
		{
			//Update status
			activity.homeFragment.refreshStatus();
		}		
	}
}
