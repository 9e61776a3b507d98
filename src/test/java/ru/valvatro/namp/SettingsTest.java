/*
 * Drives the settings screen (menu entry 6) of the launched full version under Robolectric,
 * reading the results back from MainActivity.settings, the files on the SD card, the servers'
 * answers on local ports and the dialogs that Phone.notices lists. A start-minimized preference
 * saved before launch must send the task to the back. The ini part edits the SD-card copies of
 * nginx.conf, my.ini and php.ini, restarts each server through ServersTest.restart and checks that
 * each one took its edit. Phone.exit in finally stops the servers and waits for them to end, even
 * when an assertion fails.
 */
package ru.valvatro.namp;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import ru.valvatro.namp.host.Phone;
import ru.valvatro.namp.server.MySqlServer;
import ru.valvatro.namp.server.NetworkInterfaces;
import ru.valvatro.namp.server.PhpCgiServer;
import ru.valvatro.namp.server.ProcessManager;

/**
 * h1200dp gives a tall screen, so the settings list lays out its rows as children and the
 * allow-root check box below can be found among them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsTest {

	/**
	 * Replaces text in a file in place. The contains check fails the test at once when the marker
	 * is missing; otherwise String.replace would leave the file unchanged without any sign.
	 */
	static void edit(String path, String from, String to) throws Exception {
		String text = NginxTest.read(path);
		assertTrue(text.contains(from));
		Files.write(new File(path).toPath(), text.replace(from, to).getBytes());
	}

	@Test
	public void run() throws Exception {
		// commit writes synchronously, so the value is stored before launch creates the activity
		// and its first start already sees start-minimized on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enableStartMinimized", true).commit();
		PlayStore.setPurchased(BillingWrapper.fullVersionSku, true);
		MainActivity activity = Phone.launch();
		try {
			// Start minimized shows as the task moved to the back right at launch.
			assertTrue(shadowOf(activity).isTaskMovedToBack());
			assertTrue(Phone.waitFor(() -> activity.nginxController.isRunning() && activity.databaseController.isRunning()
					&& activity.phpController.isRunning(), 30000));
			Phone.select(activity, 6);
			// Each tap flips its row: start minimized, on from the saved preference, ends off, and
			// auto start ends on.
			LicenceTest.tapRow(activity, Strings.autoStartCaption);
			LicenceTest.tapRow(activity, Strings.startMinimizedCaption);
			assertTrue(MainActivity.settings.isAutoStartEnabled() && !MainActivity.settings.isStartMinimized());

			// the ini files on the SD card: copied, then used by the servers
			LicenceTest.tapRow(activity, Strings.replaceIniCaption);
			// Notices are matched as title, colon and message, the form that Phone.notices builds.
			assertTrue(Phone.notices().contains(Strings.incompatibleDeviceTitle + ": " + Strings.iniCopied));
			// The new server block goes in front of the #begin_hosts marker, and the marker is
			// kept after it. Port 8096 then answers the fixed text sd.
			edit(NetworkInterfaces.nginxConf, "#begin_hosts", "server { listen 8096; return 200 \"sd\"; }\n    #begin_hosts");
			edit(MySqlServer.MY_INI_PATH, "port = 3306", "port = 3308");
			edit(PhpCgiServer.sdIniPath, "memory_limit = 64M", "memory_limit = 77M");
			File site = new File(AppPaths.externalRoot, "p");
			site.mkdirs();
			// The page prints the memory_limit that php-cgi runs with, so 77M proves the SD-card
			// php.ini was read.
			Files.write(new File(site, "m.php").toPath(), "<?php echo ini_get('memory_limit');".getBytes());
			Phone.select(activity, 1);
			// nginx restarts once for the edited nginx.conf and once more after NginxTest.addHost,
			// so the host on 8097 is served.
			ServersTest.restart(activity, R.id.enableNginx, activity.nginxController);
			NginxTest.addHost(activity, "p", "8097", site.getPath());
			ServersTest.restart(activity, R.id.enableNginx, activity.nginxController);
			Phone.select(activity, 2);
			ServersTest.restart(activity, R.id.enableMySQL, activity.databaseController);
			Phone.select(activity, 3);
			ServersTest.restart(activity, R.id.enablePHPFastCGI, activity.phpController);
			// serves and waitFor retry, because a server that was just restarted may not listen
			// yet. An answer on 3308 shows that mysqld read the edited my.ini.
			assertTrue(ServersTest.serves("http://127.0.0.1:8096/", "sd"));
			assertTrue(ServersTest.serves("http://127.0.0.1:8097/m.php", "77M"));
			assertTrue(Phone.waitFor(() -> MySqlTest.query("3308", "SELECT 1").equals("1"), 20000));

			// turned on again: "no" keeps the copies and adds the missing ones, "yes" replaces them
			Phone.select(activity, 6);
			// With php.ini deleted, the "no" answer must make it again while leaving nginx.conf,
			// with its 8096 block, as it is.
			new File(PhpCgiServer.sdIniPath).delete();
			// The first tap turns the setting off and the second turns it on again, which brings
			// the question about replacing the copies.
			LicenceTest.tapRow(activity, Strings.replaceIniCaption);
			LicenceTest.tapRow(activity, Strings.replaceIniCaption);
			Phone.answer(BUTTON_NEGATIVE);
			assertTrue(NginxTest.read(NetworkInterfaces.nginxConf).contains("8096") && new File(PhpCgiServer.sdIniPath).exists());
			LicenceTest.tapRow(activity, Strings.replaceIniCaption);
			LicenceTest.tapRow(activity, Strings.replaceIniCaption);
			Phone.answer(BUTTON_POSITIVE);
			// After "yes", the fresh nginx.conf no longer has the block that edit added.
			assertFalse(NginxTest.read(NetworkInterfaces.nginxConf).contains("8096"));

			// allow root: refused, a notice and the box off; given, kept; given up, a warning for a privileged port
			System.setProperty("roottools.deny", "true");
			LicenceTest.tapRow(activity, Strings.allowRootCaption);
			System.clearProperty("roottools.deny");
			assertTrue(Phone.notices().contains(Strings.noticeTitle + ": " + Strings.rootEnableFailed));
			ListView list = (ListView) activity.findViewById(R.id.settingsList);
			CheckBox allowRoot = null;
			for (int i = 0; i < list.getChildCount(); i++) {
				// The row is found by its tag being the caption. allowRoot stays null if that row
				// isn't laid out, and the assertion below then throws.
				if (Strings.allowRootCaption.equals(list.getChildAt(i).getTag())) allowRoot = (CheckBox) list.getChildAt(i).findViewById(R.id.settingsCheckBox);
			}
			assertFalse(allowRoot.isChecked() || MainActivity.settings.isAllowRoot());
			LicenceTest.tapRow(activity, Strings.allowRootCaption);
			assertTrue(MainActivity.settings.isAllowRoot() && ProcessManager.rootAccess);
			Phone.select(activity, 1);
			// Port 82 is below 1024, a privileged port, so giving up root with this host in place
			// must bring the rootDisableNotice.
			NginxTest.addHost(activity, "low", "82", site.getPath());
			Phone.select(activity, 6);
			LicenceTest.tapRow(activity, Strings.allowRootCaption);
			// Turning the setting off also clears ProcessManager.rootAccess.
			assertFalse(MainActivity.settings.isAllowRoot() || ProcessManager.rootAccess);
			assertTrue(Phone.notices().contains(Strings.noticeTitle + ": " + Strings.rootDisableNotice));
		} finally {
			Phone.exit();
		}
	}
}
