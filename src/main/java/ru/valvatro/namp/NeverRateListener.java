/*
 * Dialog button handler that stores -1 under the countStartBeforeRate preference without opening
 * anything, then dismisses the dialog.
 */
package ru.valvatro.namp;

import android.content.DialogInterface;

final class NeverRateListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	NeverRateListener(final MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialogInterface, final int which) {
		MainActivity.settings.setCountStartBeforeRate(-1);
		dialogInterface.dismiss();
	}
}
