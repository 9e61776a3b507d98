/*
 * Contract ServerStartTask uses to launch a server and poll whether it runs.
 */
package ru.valvatro.namp.server;

public interface ServerControl {
	public void start();
	public boolean isRunning();
}
