package ru.valvatro.namp;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	DismissDialogListener(final MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialogInterface, final int which) {
		MainActivity.settings.setCountStartBeforeRate(-1);
		dialogInterface.dismiss();
	}
}
