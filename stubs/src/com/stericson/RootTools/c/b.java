package com.stericson.RootTools.c;

/** Stand-in for RootTools' shell command. */
public final class b {
	final String command;
	Process process;

	public b(String command) {
		this.command = command;
	}

	/** Waits until the command has finished. */
	public void b() throws InterruptedException {
		process.waitFor();
	}
}
