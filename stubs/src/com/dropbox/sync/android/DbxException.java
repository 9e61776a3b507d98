package com.dropbox.sync.android;

/** Stand-in for the Dropbox Sync API's errors. */
public class DbxException extends Exception {
	public DbxException(String message) {
		super(message);
	}

	public static class Unauthorized extends DbxException {
		public Unauthorized(String message) {
			super(message);
		}
	}
}
