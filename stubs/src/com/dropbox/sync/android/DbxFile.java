/*
 * Writes Dropbox files as plain copies into a local file.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in for a file in Dropbox. */
public final class DbxFile {
	private final File file;

	DbxFile(File file) {
		this.file = file;
	}

	/**
	 * shouldSteal is ignored: the source is always copied, where the real API may move it instead.
	 */
	public void writeFromExistingFile(File source, boolean shouldSteal) throws IOException {
		Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public void close() {
	}
}
