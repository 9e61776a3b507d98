package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Play store's in-app billing, which can't be had here: every purchase request
 * is answered unpaid. Only a test's own call to setPurchased marks an item paid.
 */
public final class PlayStore {
	private static final Set<String> purchased = new HashSet<String>();

	public static boolean isPurchased(String sku) {
		return purchased.contains(sku);
	}

	/** Answers the purchase request: there is no store to pay in, so nothing is bought. */
	public static boolean purchase(Activity activity, String sku, int requestCode) {
		return isPurchased(sku);
	}

	public static void setPurchased(String sku, boolean paid) {
		if (paid) purchased.add(sku);
		else purchased.remove(sku);
	}
}
