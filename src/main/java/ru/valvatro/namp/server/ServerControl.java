package ru.valvatro.namp.server;

public interface ServerControl {
	public void start2();
	public boolean isRunning();
}
