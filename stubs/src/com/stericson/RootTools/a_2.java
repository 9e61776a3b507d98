package com.stericson.RootTools;

import com.stericson.RootTools.c.a;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;

/**
 * Stand-in for RootTools (under the names the app calls): commands run in a real shell, and root
 * counts as granted when that shell runs as uid 0, unless the setting roottools.deny is true. The
 * device's /system is the folder that the setting roottools.system names.
 */
public final class a_2 {

	/** The device path, or command, with /system/ moved into the stand-in's folder. */
	public static String device(String path) {
		return path.replaceAll("(^|\\s)/system/", "$1" + Matcher.quoteReplacement(System.getProperty("roottools.system",
				System.getProperty("java.io.tmpdir") + "/roottools-system") + "/"));
	}

	/** Is root access given? */
	public static boolean f() {
		if (Boolean.getBoolean("roottools.deny")) return false;
		try {
			Process id = new ProcessBuilder("sh", "-c", "id -u").start();
			return new String(id.getInputStream().readAllBytes()).trim().equals("0");
		} catch (IOException e) {
			return false;
		}
	}

	/** The root shell. */
	public static a e() throws IOException, java.util.concurrent.TimeoutException, com.stericson.RootTools.b.a {
		if (!f()) throw new com.stericson.RootTools.b.a();
		return new a();
	}

	/** Copies a file as root. */
	public static boolean a(String source, String destination, boolean remountAsRw) {
		// remountAsRw is ignored here, whereas RootTools remounts the target read-write before
		// copying.
		try {
			File target = new File(device(destination));
			target.getParentFile().mkdirs();
			Files.copy(new File(device(source)).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Remounts a partition; the stand-in's /system folder is always writable. */
	public static boolean a(String path, String mountType) {
		return new File(device(path)).isDirectory();
	}
}
