package com.dropbox.sync.android;

import java.io.File;

/** Stand-in for a Dropbox account's files: a local folder that the setting dropbox.dir names. */
public final class DbxFileSystem {
	final File root = new File(System.getProperty("dropbox.dir", System.getProperty("java.io.tmpdir") + "/dropbox"));

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
		if (account == null || !account.isLinked()) throw new DbxException.Unauthorized("Not linked");
		return new DbxFileSystem();
	}

	public DbxFile create(DbxPath path) throws DbxException {
		File file = new File(root, path.path);
		if (file.exists()) throw new DbxException("File exists: " + path.path);
		file.getParentFile().mkdirs();
		return new DbxFile(file);
	}
}
