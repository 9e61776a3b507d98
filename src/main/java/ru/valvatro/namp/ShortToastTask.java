/*
 * Runnable that shows its message as a short toast, built with the static application context from
 * MainActivity rather than the stored activity.
 */
package ru.valvatro.namp;

import android.widget.Toast;

final class ShortToastTask implements Runnable {
	final MainActivity activity;
	
	private final String message;

	ShortToastTask(final MainActivity activity, final String message) {
		this.activity = activity;
		this.message = message;
	}

	public final void run() {
        Toast.makeText(MainActivity.appContext, this.message, Toast.LENGTH_SHORT).show();
	}
}
