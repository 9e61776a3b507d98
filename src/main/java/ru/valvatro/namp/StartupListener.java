/*
 * Callback interface through which AssetInstallTask reports finished installation to MainActivity.
 */
package ru.valvatro.namp;

public interface StartupListener
{
	public abstract void onStartupComplete();
}
