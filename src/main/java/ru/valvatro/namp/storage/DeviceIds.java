package ru.valvatro.namp.storage;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import ru.valvatro.namp.activation.SerialCheckTask;

/**
 * The device's id, which the licence checks send and the activation is bound to.
 */
public final class DeviceIds
{
	/**
	 * ANDROID_ID from Settings.Secure; it may be null, which isCompatible treats as unfit for the
	 * licence checks.
	 */
	public static String getDeviceId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// The licence checks need a device id
	public static boolean isCompatible(Activity activity)
	{
		return getDeviceId(activity) != null;
	}

	// Only an activated copy may back up
	public static boolean isVerified(Activity activity)
	{
		return SerialCheckTask.isActivated(activity);
	}
}
