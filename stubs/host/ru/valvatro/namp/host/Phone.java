package ru.valvatro.namp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.valvatro.namp.AssetInstallTask;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;
import ru.valvatro.namp.projectx.FTPService;
import ru.valvatro.namp.server.FtpController;
import ru.valvatro.namp.server.ProcessManager;

/**
 * Stand-in for the phone that hosts the app, under Robolectric: it launches MainActivity as the
 * launcher does (created, started, resumed), runs the main looper and creates the services that
 * the app starts, as Android would. Run as a test (mvn test -Dtest=Phone) it is the start
 * command: it prints the home screen and the notices, then stops the servers as Exit does.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void start() {
		MainActivity activity = launch();
		// the licence check and the servers' start take a few seconds
		waitFor(() -> false, 10000);
		System.out.println("== Home ==\n" + homeText(activity));
		for (String notice : notices()) System.out.println("== Notice ==\n" + notice);
		exit();
	}

	/** Launches the app and waits until its first-start install has finished. */
	public static MainActivity launch() {
		// the device's id, which every phone has
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !AssetInstallTask.isRunning(), 60000);
		idle();
		return activity;
	}

	/** Runs what the main looper has queued and creates the services that were started. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (FTPService.class.getName().equals(service.getComponent().getClassName())) {
				Robolectric.buildService(FTPService.class, service).create().startCommand(0, 1);
			}
		}
	}

	/** Idles the main looper until the condition holds; false when the time ran out. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static String homeText(MainActivity activity) {
		TextView license = (TextView) activity.findViewById(R.id.homeScreenUnregisteredTV);
		TextView home = (TextView) activity.findViewById(R.id.homeScreenTextView);
		return (license.isShown() ? license.getText() + "\n" : "") + home.getText();
	}

	/** Title and message of every alert dialog shown so far, oldest first. */
	public static List<String> notices() {
		List<String> texts = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				texts.add(shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		return texts;
	}

	public static int noticesShown() {
		return notices().size();
	}

	/** What Exit does, short of ending the process. */
	public static void exit() {
		ProcessManager.killStaleServers(0);
		FtpController.stopFtpService();
	}
}
