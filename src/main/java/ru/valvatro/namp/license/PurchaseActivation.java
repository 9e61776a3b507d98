package ru.valvatro.namp.license;

import ru.valvatro.namp.MainActivity;

/**
 * Activates the app after a purchase: only a purchase that the store confirms counts.
 */
public final class PurchaseActivation
{
	public static boolean isActivated = false;
	private static MainActivity activity;

	public PurchaseActivation(MainActivity activity)
	{
		PurchaseActivation.activity = activity;
	}

	public static void activate()
	{
		// Stays set only if it was already set and the store still reports the full version
		// unlocked.
		isActivated = isActivated && activity.isUnlocked();
		if (isActivated) activity.onActivationResult(2);
	}
}
