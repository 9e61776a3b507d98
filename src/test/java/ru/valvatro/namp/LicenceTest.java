package ru.valvatro.namp;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import ru.valvatro.namp.activation.SerialCheckTask;
import ru.valvatro.namp.host.Phone;
import ru.valvatro.namp.server.PhpCgiServer;
import ru.valvatro.namp.storage.DeviceIds;

/**
 * The tall h1200dp screen lays out every settings row, which tapRow relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LicenceTest {

	/** Taps the settings row with this caption (a tall screen shows them all). */
	static void tapRow(MainActivity activity, String caption) {
		ListView list = (ListView) activity.findViewById(R.id.settingsList);
		// getChildAt indexes laid-out rows, so list position and child index agree only while
		// nothing is scrolled.
		for (int position = list.getHeaderViewsCount(); position < list.getAdapter().getCount(); position++) {
			android.view.View row = list.getChildAt(position);
			if (caption.equals(row.getTag())) {
				list.performItemClick(row, position, position);
				Phone.idle();
				return;
			}
		}
		throw new AssertionError("no row " + caption);
	}

	@Test
	public void run() throws Exception {
		// the third start: two starts have counted down already
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("countStartBeforeRate", 0).commit();
		MainActivity activity = Phone.launch();
		try {
			assertTrue(Phone.waitFor(() -> Phone.notices().contains(Strings.expiredTitle + ": " + Strings.expiredMessage), 20000));
			assertTrue(Phone.homeText(activity).startsWith(Strings.unregisteredMessage + "\n" + Strings.remainingTimeUnknown));
			assertTrue(Phone.notices().contains(Strings.aboutTitle + ": " + android.text.Html.fromHtml(Strings.aboutMessage)));
			// The first run records version 1 and shows About once.
			assertEquals(1, MainActivity.settings.preferences.getInt("lastVersionNumber", 0));

			// the rate dialog: later counts again from 2, never and rate now stop it, rate now opens the market
			AlertDialog rate = null;
			// The rate dialog is found by its title among all shown dialogs; without it, rate
			// stays null and the click below throws.
			for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof AlertDialog && Strings.rateTitle.equals(shadowOf((AlertDialog) dialog).getTitle())) rate = (AlertDialog) dialog;
			}
			// Neutral is Later, negative is Never, positive is Rate now.
			rate.getButton(BUTTON_NEUTRAL).performClick();
			Phone.idle();
			assertEquals(2, MainActivity.settings.preferences.getInt("countStartBeforeRate", 0));
			rate.getButton(BUTTON_NEGATIVE).performClick();
			Phone.idle();
			assertEquals(-1, MainActivity.settings.preferences.getInt("countStartBeforeRate", 0));
			// Reset to 0 so that the next -1 comes from Rate now, not from Never.
			MainActivity.settings.setCountStartBeforeRate(0);
			rate.getButton(BUTTON_POSITIVE).performClick();
			Phone.idle();
			assertEquals(-1, MainActivity.settings.preferences.getInt("countStartBeforeRate", 0));
			assertEquals("market://details?id=ru.valvatro.namp", shadowOf(activity).getNextStartedActivity().getDataString());
			// on a phone without a store to open it, rate now only closes the dialog
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			// With activity checks on, starting an intent that nothing handles throws, as on a
			// phone without a store.
			MainActivity.settings.setCountStartBeforeRate(0);
			rate.getButton(BUTTON_POSITIVE).performClick();
			Phone.idle();
			assertEquals(-1, MainActivity.settings.preferences.getInt("countStartBeforeRate", 0));
			// Restored so later intents need no handler.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

			// a Wi-Fi connectivity broadcast refreshes Home, also after the user left the app and came back
			Phone.controller.pause().stop().restart().resume();
			// The receiver must work again after the pause, stop, restart and resume above.
			TextView home = (TextView) activity.findViewById(R.id.homeScreenTextView);
			// Cleared so that only the broadcast's refresh can fill it.
			home.setText("");
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
					ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED)));
			Phone.idle();
			assertTrue(home.getText().toString().startsWith(Strings.serverStatusLabel));

			// the buy button and the purchase row: the store answers unpaid, nothing is unlocked
			Phone.tap(activity, R.id.buyOnGooglePlayBtn);
			// Menu entry 6 is Settings.
			Phone.select(activity, 6);
			tapRow(activity, Strings.billingCaption);
			// Request code 0 is the purchase's; the store still answers unpaid.
			activity.onActivityResult(0, android.app.Activity.RESULT_OK, null);
			assertFalse(SerialCheckTask.isActivated(activity) || activity.isUnlocked());

			// a serial: an empty one shows its notice; any other is saved, and the licence server refuses it
			tapRow(activity, Strings.enterSerialCaption);
			// An empty serial is refused before anything is saved or sent.
			Phone.answer(BUTTON_POSITIVE, R.id.serial, "");
			assertTrue(Phone.notices().contains(Strings.incompatibleDeviceTitle + ": " + Strings.emptySerial));
			tapRow(activity, Strings.enterSerialCaption);
			Phone.answer(BUTTON_POSITIVE, R.id.serial, "NAMP-1234");
			assertEquals("NAMP-1234", MainActivity.settings.getSerialKey());
			String failed = Strings.activationErrorTitle + ": " + Strings.activationFailedMessage;
			// The licence server's refusal arrives later, hence the wait.
			assertTrue(Phone.waitFor(() -> Phone.notices().contains(failed), 30000));
			assertFalse(SerialCheckTask.isActivated(activity));

			// the ongoing notification goes with hide notification on and comes back with it off
			NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			// One ongoing notification exists at this point.
			assertEquals(1, shadowOf(notifications).getAllNotifications().size());
			tapRow(activity, Strings.hideTrayIconCaption);
			assertTrue(MainActivity.settings.isHideTrayIcon());
			assertEquals(0, shadowOf(notifications).getAllNotifications().size());
			tapRow(activity, Strings.hideTrayIconCaption);
			assertEquals(1, shadowOf(notifications).getAllNotifications().size());

			// the Wi-Fi lock is held while its row is on
			tapRow(activity, Strings.wifiLockCaption);
			assertTrue(activity.wifiLock.isHeld() && MainActivity.settings.isWifiLock());
			tapRow(activity, Strings.wifiLockCaption);
			assertFalse(activity.wifiLock.isHeld());

			// about, about the app and the device id
			tapRow(activity, Strings.aboutNampCaption);
			assertTrue(Phone.notices().contains(Strings.aboutNampCaption + ": " + Strings.aboutNampText));
			tapRow(activity, Strings.deviceIdCaption);
			AlertDialog deviceId = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(DeviceIds.getDeviceId(activity), ((EditText) deviceId.findViewById(R.id.deviceID)).getText().toString());
			deviceId.getButton(BUTTON_POSITIVE).performClick();
			Phone.idle();
			// Counted first, so the check reads the notice this tap adds, not the identical one
			// from startup.
			int shown = Phone.noticesShown();
			tapRow(activity, Strings.aboutDialogCaption);
			assertEquals(Strings.aboutTitle + ": " + android.text.Html.fromHtml(Strings.aboutMessage), Phone.notices().get(shown));

			// reinstall: after yes, Home and the bundle extracted again
			File phpIni = new File(PhpCgiServer.confIniPath);
			phpIni.delete();
			tapRow(activity, Strings.reinstallCaption);
			Phone.answer(BUTTON_POSITIVE);
			// Waits both for the file and for the install task to end.
			assertTrue(Phone.waitFor(() -> phpIni.exists() && !AssetInstallTask.isRunning(), 20000));
			assertTrue(activity.findViewById(R.id.homeScreenTextView) != null);
		} finally {
			Phone.exit();
		}
	}
}
