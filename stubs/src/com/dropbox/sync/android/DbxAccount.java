package com.dropbox.sync.android;

/** Stand-in for a linked Dropbox account. */
public final class DbxAccount {
	public boolean isLinked() {
		// Always true, unlike the Sync API, where an unlinked account reports false.
		return true;
	}
}
