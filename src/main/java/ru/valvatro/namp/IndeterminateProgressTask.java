/*
 * Runnable that shows or hides the activity's indeterminate progress indicator, using the
 * visibility flag fixed when the task is built.
 */
package ru.valvatro.namp;

final class IndeterminateProgressTask implements Runnable {
	final MainActivity activity;

	private final boolean visible;
	
	IndeterminateProgressTask(final MainActivity activity, final boolean visible) {
		this.activity = activity;
		this.visible = visible;
	}
	
	public final void run() {
		this.activity.setSupportProgressBarIndeterminateVisibility(this.visible);
   }
}
