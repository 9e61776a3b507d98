/*
 * Runnable that smoothly scrolls a ScrollView down to the bottom edge of a TextView so its last
 * lines come into view. getBottom reflects the last layout pass, so the task must run after that
 * layout to reach newly appended text.
 */
package ru.valvatro.namp;

import android.widget.ScrollView;
import android.widget.TextView;

final class ScrollToBottomTask implements Runnable {
	final MainActivity activity;
	private final ScrollView scrollView;
	private final TextView textView;

	ScrollToBottomTask(final MainActivity activity, final ScrollView scrollView, final TextView textView) {
		this.activity = activity;
		this.scrollView = scrollView;
		this.textView = textView;
	}

	public final void run() {
		this.scrollView.smoothScrollTo(0, this.textView.getBottom());
	}
}
