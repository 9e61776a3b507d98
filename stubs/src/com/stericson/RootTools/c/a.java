package com.stericson.RootTools.c;

import com.stericson.RootTools.a_2;

import java.io.IOException;

/** Stand-in for RootTools' root shell: each command added runs in sh. */
public final class a {
	public b a(b command) throws IOException {
		command.process = new ProcessBuilder("sh", "-c", a_2.device(command.command)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return command;
	}
}
