package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Dropbox Sync API's account manager: there is no Dropbox here. Linking is a
 * plain sign-in stand-in that links at once and returns no activity result; files go to the local
 * folder that the setting dropbox.dir names.
 */
public final class DbxAccountManager {
	private static DbxAccountManager instance;
	private DbxAccount account;

	public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
		if (instance == null) instance = new DbxAccountManager();
		return instance;
	}

	public boolean hasLinkedAccount() {
		return account != null;
	}

	public DbxAccount getLinkedAccount() {
		return account;
	}

	public void startLink(Activity activity, int requestCode) {
		account = new DbxAccount();
	}
}
