/*
 * Runnable that appends its text plus a newline to the given TextView, so callers pass one line
 * without a trailing break.
 */
package ru.valvatro.namp;

import android.widget.TextView;

final class AppendTextTask implements Runnable {
	final MainActivity activity;
	private final TextView view;
	
	private final String text;

	AppendTextTask(final MainActivity activity, final TextView view, final String text) {
		this.activity = activity;
		this.view = view;
		this.text = text;
	}

	public final void run() {
		this.view.append(this.text + "\n");
	}
}
