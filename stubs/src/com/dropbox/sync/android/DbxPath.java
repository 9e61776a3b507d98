package com.dropbox.sync.android;

/** Stand-in for a path in Dropbox, such as /backup/mysql/x.zip. */
public final class DbxPath {
	final String path;

	public DbxPath(String path) {
		// Paths without a leading slash are refused here, though the Sync API takes them as
		// relative.
		if (!path.startsWith("/") || path.contains("..")) throw new InvalidPathException(path);
		this.path = path;
	}

	public static class InvalidPathException extends IllegalArgumentException {
		public InvalidPathException(String path) {
			super("Invalid path: " + path);
		}
	}
}
