/*
 * Dialog button handler that stores -1 under the countStartBeforeRate preference, then opens this
 * app's store details page through a market: URI built from its package name.
 */
package ru.valvatro.namp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

final class MarketRateListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	MarketRateListener(final MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialogInterface, final int which) {
		try {
			// The counter is written before the launch, so it stays at -1 even if no activity can
			// handle the intent.
			MainActivity.settings.setCountStartBeforeRate(-1);
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).packageName)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// Dismissal sits after the try block, so the dialog closes even when the package lookup or
		// the launch throws.
		dialogInterface.dismiss();
	}
}
