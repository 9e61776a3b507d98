/*
 * Dialog button handler that stores 2 under the countStartBeforeRate preference through the shared
 * settings, then dismisses the dialog.
 */
package ru.valvatro.namp;

import android.content.DialogInterface;

final class LaterDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	LaterDialogListener(final MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialogInterface, final int which) {
		MainActivity.settings.setCountStartBeforeRate(2);
		dialogInterface.dismiss();
	}
}
