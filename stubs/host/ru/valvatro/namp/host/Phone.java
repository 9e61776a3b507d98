package ru.valvatro.namp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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

	/** Drives the launched activity through the lifecycle, as Android does (leaving, returning, rotating). */
	public static ActivityController<MainActivity> controller;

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
		// the outside web sites, the device's /system folder with its hosts file, and the Dropbox stand-in's folder
		File system = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "../system");
		new File(system, "etc").mkdirs();
		try {
			Web.start();
			Files.write(new File(system, "etc/hosts").toPath(), "127.0.0.1 localhost\n".getBytes());
			System.setProperty("roottools.system", system.getCanonicalPath());
			System.setProperty("dropbox.dir", new File(system, "../dropbox").getCanonicalPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// the device's id, which every phone has
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitFor(() -> !AssetInstallTask.isRunning(), 60000);
		idle();
		return activity;
	}

	/** Runs what the main looper has queued and creates the services that were started. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Only FTPService is created. Any other started service is taken off the queue and
			// dropped, unlike Android, which would create it.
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

	/** Title and message of every message dialog shown so far, oldest first. */
	public static List<String> notices() {
		List<String> texts = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && shadowOf((AlertDialog) dialog).getMessage().length() > 0) {
				texts.add(shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		return texts;
	}

	public static int noticesShown() {
		return notices().size();
	}

	/** Opens a menu entry, as a tap in the action bar's list does. */
	public static void select(MainActivity activity, int entry) {
		activity.getSupportActionBar().setSelectedNavigationItem(entry);
		idle();
	}

	/** Taps a view of the activity. */
	public static void tap(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Fills the fields of the dialog shown last (texts, or check marks) and taps one of its buttons. */
	public static void answer(int button, Object... idsAndValues) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < idsAndValues.length; i += 2) {
			View field = dialog.findViewById((Integer) idsAndValues[i]);
			if (idsAndValues[i + 1] instanceof Boolean) ((CheckBox) field).setChecked((Boolean) idsAndValues[i + 1]);
			else ((TextView) field).setText((String) idsAndValues[i + 1]);
		}
		dialog.getButton(button).performClick();
		idle();
	}

	/** Taps OK on the shown notice that ends with the message. */
	public static void closeNotice(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage().toString().endsWith(message)) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}
		idle();
	}

	/** Picks an entry of the context menu of a list's row (rows counted below the header). */
	public static void contextMenu(Fragment fragment, ListView list, int row, int itemId) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row + list.getHeaderViewsCount(), row);
		fragment.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
	}

	/** The text of a view in a list's row (rows counted below the header). */
	public static String rowText(ListView list, int row, int id) {
		View view = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Creates the activity that the app started last, as Android would. */
	public static <T extends Activity> T startedActivity(MainActivity activity, Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The fragment on screen. */
	public static Fragment screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Taps the Exit entry; the process itself is not ended. */
	@SuppressWarnings("removal")
	public static void exitApp(MainActivity activity) {
		SecurityManager keep = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}

			@Override
			public void checkPermission(java.security.Permission permission) {
			}
		});
		try {
			activity.onNavigationItemSelected(7, 7);
		} catch (SecurityException e) {
			// the process would end here
		} finally {
			System.setSecurityManager(keep);
		}
	}

	/** What Exit does, short of ending the process; then waits until the servers have shut down. */
	public static void exit() {
		ProcessManager.killStaleServers(0);
		FtpController.stopFtpService();
		waitFor(() -> {
			try {
				return !new String(new ProcessBuilder("ps").start().getInputStream().readAllBytes())
						.matches("(?s).*(mysqld|nginx|php-cgi).*");
			} catch (IOException e) {
				return true;
			}
		}, 60000);
	}
}
