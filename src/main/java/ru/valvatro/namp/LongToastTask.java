/*
 * Runnable that shows its message as a long toast, built with the static application context from
 * MainActivity rather than the stored activity.
 */
package ru.valvatro.namp;

import android.widget.Toast;

final class LongToastTask implements Runnable {
	final MainActivity activity;
	
	private final String message;

	LongToastTask(final MainActivity activity, final String message) {
		this.activity = activity;
		this.message = message;
	}

	public final void run() {
        Toast.makeText(MainActivity.appContext, this.message, Toast.LENGTH_LONG).show();
	}
}
