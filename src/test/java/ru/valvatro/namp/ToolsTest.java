package ru.valvatro.namp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import ru.valvatro.namp.dialog.ArchiveCallback;
import ru.valvatro.namp.dialog.FileArchiveTask;
import ru.valvatro.namp.host.Phone;
import ru.valvatro.namp.server.NetworkInterfaces;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void run() throws Exception {
		PlayStore.setPurchased(BillingWrapper.fullVersionSku, true);
		MainActivity activity = Phone.launch();
		try {
			assertTrue(Phone.waitFor(() -> activity.nginxController.isRunning() && activity.phpController.isRunning(), 30000));
			Phone.select(activity, 0);
			assertTrue(Phone.homeText(activity).contains("External IP: 127.0.0.1"));
			// a host file edited by hand, its listen line moved above the port marker
			Files.write(new File(NetworkInterfaces.confDir, "hand_host.conf").toPath(), ("server {\n    listen 8010;\n    #begin_port\n"
					+ "    #end_port\n    #begin_hostname\n    server_name hand;\n    #end_hostname\n    #begin_docroot\n    root htdocs;\n"
					+ "    #end_docroot\n}\n").getBytes());
			// The host file's listen line sits outside the #begin_port/#end_port pair, and that
			// pair is left empty.
			Phone.select(activity, 5);
			ListView tools = (ListView) activity.findViewById(R.id.toolsList);

			// with the network off: the notice, and nothing written
			ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo online = connectivity.getActiveNetworkInfo();
			// With a null active network the app must show the offline notice. The saved
			// NetworkInfo is put back afterwards so the downloads below can go out.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			// Position 1 is phpMyAdmin, the first tool row, which is why phpMyAdminDir is the
			// folder that must not exist.
			tools.performItemClick(null, 1, 1);
			String offline = Strings.noConnectionTitle + ": " + Strings.noConnectionMessage;
			assertTrue(Phone.waitFor(() -> Phone.notices().contains(offline), 30000));
			Phone.closeNotice(Strings.noConnectionMessage);
			assertFalse(new File(AppPaths.phpMyAdminDir).exists());
			shadowOf(connectivity).setActiveNetworkInfo(online);

			// each tool is downloaded, unpacked, given a host on a free port and served once nginx restarts
			String[] names = {"phpMyAdmin", "adminer", "phpFileManager"};
			String[] dirs = {AppPaths.phpMyAdminDir, AppPaths.adminerDir, AppPaths.fileManagerDir};
			String[] notices = {Strings.phpMyAdminInstalledMessage, Strings.adminerInstalledMessage, Strings.fileManagerInstalledMessage};
			for (int tool = 0; tool < 3; tool++) {
				// Ports go up in list order from 8000. For tool 1 (adminer), port is "8001" and
				// the expected notice is adminerInstalledMessage formatted with "8001".
				String port = String.valueOf(8000 + tool);
				String installed = String.format(notices[tool], port);
				tools.performItemClick(null, tool + 1, tool + 1);
				assertTrue(names[tool], Phone.waitFor(() -> Phone.notices().contains(Strings.installNoticeTitle + ": " + installed), 20000));
				assertTrue(new File(dirs[tool], "index.php").exists());
				Phone.closeNotice(installed);
				String page = names[tool] + " placeholder on " + port;
				// String.matches needs the whole body to match, so the served page must be exactly
				// the placeholder line.
				assertTrue(ServersTest.serves("http://127.0.0.1:" + port + "/", page));

				// the next tap opens it in the browser without a download
				int dialogs = ShadowDialog.getShownDialogs().size();
				tools.performItemClick(null, tool + 1, tool + 1);
				// getNextStartedActivity returns the intent the tap started; no browser is run.
				Intent browser = shadowOf(activity).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, browser.getAction());
				assertEquals("http://127.0.0.1:" + port + "/", browser.getDataString());
				assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
			}
		} finally {
			Phone.exit();
		}
	}

	@Test
	public void archiveFailuresAreReported() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = activity.getFilesDir();
		File corrupt = new File(dir, "corrupt.zip");
		Files.write(corrupt.toPath(), "not a zip".getBytes());
		// Vector's synchronized add keeps the list whole if the callbacks come from worker
		// threads.
		List<Boolean> results = new Vector<Boolean>();
		ArchiveCallback callback = (type, success, tag, args) -> results.add(success);
		// unzip of a damaged or a missing archive, zip into a folder that isn't there
		new FileArchiveTask(callback, activity, 2, "t", corrupt, new File(dir, "out")).start();
		new FileArchiveTask(callback, activity, 2, "t", new File(dir, "none.zip"), new File(dir, "out")).start();
		// Type 1 zips the folder to a path whose parent, none, doesn't exist.
		new FileArchiveTask(callback, activity, 1, null, dir, new File(dir, "none/backup.zip")).start();
		assertTrue(Phone.waitFor(() -> results.size() == 3, 20000));
		// All three results are false, so the order in which the tasks finish doesn't change the
		// comparison.
		assertEquals(Arrays.asList(false, false, false), results);
	}

	@Test
	public void copyReadsToTheEnd() throws Exception {
		// a stream that has no bytes available at the end of its first part
		byte[] part = new byte[70000];
		Arrays.fill(part, (byte) 'a');
		File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copy");
		AssetInstallTask.copyStream(new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(part),
				new ByteArrayInputStream("end".getBytes()))), new FileOutputStream(copy));
		// The length is 70000 plus the 3 bytes of "end". A copy that stopped once available()
		// reached 0 would give 70000.
		assertEquals(70003, copy.length());
	}
}
