package com.stericson.RootTools.b;

/** Stand-in for RootTools' RootDeniedException: root access was refused. */
public class a extends Exception {
	public a() {
		super("Root access denied");
	}
}
