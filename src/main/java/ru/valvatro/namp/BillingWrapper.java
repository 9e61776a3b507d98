package ru.valvatro.namp;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.vending.billing.PlayStore;

/**
 * The action-bar activity that MainActivity builds on, with the in-app purchase of the full
 * version from the store. A purchase comes back through onActivityResult with request code 0.
 */
public class BillingWrapper extends SherlockFragmentActivity
{
	public static final String fullVersionSku = "namp_full_version";

	/**
	 * Asks the store on each call; nothing is cached here.
	 */
	public final boolean isUnlocked()
	{
		return PlayStore.isPurchased(fullVersionSku);
	}

	public static void purchase()
	{
		// Request code 0 marks the answer that onActivityResult receives.
		PlayStore.purchase(MainActivity.instance, fullVersionSku, 0);
	}
}
