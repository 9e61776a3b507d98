/*
 * Drives the Nginx host screen against live servers. It adds virtual hosts through the dialog and
 * checks the host files, the include lines in nginx.conf, the marked block in the hosts file under
 * roottools.system, and the pages served. The roottools.deny property turns root off for the
 * rejection steps. Later steps edit and delete hosts, change configs in ConfEditorActivity, open
 * the PHP configs and back up document roots. Each step relies on the hosts and files that earlier
 * steps left.
 */
package ru.valvatro.namp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import ru.valvatro.namp.host.Phone;
import ru.valvatro.namp.server.NetworkInterfaces;
import ru.valvatro.namp.server.PhpCgiServer;

@RunWith(RobolectricTestRunner.class)
public class NginxTest {

	/** The file's text, or the error met. */
	static String read(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		} catch (Exception e) {
			return e.toString();
		}
	}

	/**
	 * Each stored host has its own file in the config folder with _host.conf in its name, so the
	 * count of these files is the count of hosts.
	 */
	static File[] hostFiles() {
		return new File(NetworkInterfaces.confDir).listFiles((dir, name) -> name.contains("_host.conf"));
	}

	static void addHost(MainActivity activity, String name, String port, String root) {
		Phone.tap(activity, R.id.addHostBtn);
		Phone.answer(BUTTON_POSITIVE, R.id.hostManagerEditTextHostname, name, R.id.hostManagerEditTextPort, port,
				R.id.hostManagerEditTextDocRoot, root);
	}

	/**
	 * Text of a row's host name view in the host list.
	 */
	static String row(MainActivity activity, int row) {
		return Phone.rowText((ListView) activity.findViewById(R.id.hostManagerList), row, R.id.hostNameText);
	}

	@Test
	public void run() throws Exception {
		PlayStore.setPurchased(BillingWrapper.fullVersionSku, true);
		MainActivity activity = Phone.launch();
		String hosts = System.getProperty("roottools.system") + "/etc/hosts";
		try {
			assertTrue(Phone.waitFor(() -> activity.nginxController.isRunning() && activity.phpController.isRunning(), 30000));
			File one = new File(AppPaths.externalRoot, "one");
			File two = new File(AppPaths.externalRoot, "two");
			one.mkdirs();
			two.mkdirs();
			Files.write(new File(one, "index.html").toPath(), "site one".getBytes());
			Files.write(new File(two, "index.html").toPath(), "site two".getBytes());
			// Menu entry 1 is the host screen.
			Phone.select(activity, 1);

			// each rejection shows its notice and writes nothing
			System.setProperty("roottools.deny", "true");
			// Each row is name, port, folder and the expected end of the notice. The cases are an
			// empty name, a non-numeric port, privileged port 81 with root denied, a missing
			// folder, and port 70000 above 65535, whose notice isn't checked. No case may create a
			// host file.
			String[][] rejected = {{"", "8091", one.getPath(), Strings.emptyHostName}, {"one", "80a", one.getPath(), Strings.invalidPort},
					{"one", "81", one.getPath(), Strings.portNeedsRoot}, {"one", "8091", one + "/none", Strings.invalidDocroot},
					{"one", "70000", one.getPath(), null}};
			for (String[] input : rejected) {
				int shown = Phone.noticesShown();
				addHost(activity, input[0], input[1], input[2]);
				// get(shown) is the first notice this add showed. It is matched by its ending
				// because a title comes before the message.
				if (input[3] != null) assertTrue(Phone.notices().get(shown), Phone.notices().get(shown).endsWith(input[3]));
				assertEquals(0, hostFiles().length);
			}
			System.clearProperty("roottools.deny");

			// without root the hosts file can't be updated: a notice
			int shown = Phone.noticesShown();
			addHost(activity, "one", "8091", one.getPath());
			// The host is still stored when the hosts file can't be updated; only a notice reports
			// that.
			assertTrue(Phone.waitFor(() -> Phone.notices().contains(Strings.incompatibleDeviceTitle + ": " + Strings.hostsNeedRoot), 20000));
			assertEquals(1, hostFiles().length);
			// nginx.conf includes the new host file by its absolute path.
			assertTrue(read(NetworkInterfaces.confFile).contains("include " + hostFiles()[0].getAbsolutePath() + ";"));
			assertEquals("one (port 8091 on " + one.getPath() + ")", row(activity, 0));
			// The same name with another folder is refused as existing.
			addHost(activity, "one", "8091", two.getPath());
			assertTrue(Phone.notices().contains(Strings.incompatibleDeviceTitle + ": " + Strings.hostExists));
			assertEquals(1, hostFiles().length);

			// with root a privileged port is taken, root is remembered and the hosts file updated
			addHost(activity, "two", "81", two.getPath());
			// Port 81 needed root, and the grant is saved in the settings and shown on screen.
			assertTrue(MainActivity.settings.isAllowRoot());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.usingRootTextView).getVisibility());
			// Both hosts sit between the markers, and either order passes.
			assertTrue(Phone.waitFor(() -> read(hosts).equals("127.0.0.1 localhost\n#begin_hosts (NAMP)\n127.0.0.1 one\n127.0.0.1 two\n#end_hosts\n")
					|| read(hosts).equals("127.0.0.1 localhost\n#begin_hosts (NAMP)\n127.0.0.1 two\n127.0.0.1 one\n#end_hosts\n"), 5000));
			// nginx serves the new hosts only after a restart.
			ServersTest.restart(activity, R.id.enableNginx, activity.nginxController);
			assertTrue(ServersTest.serves("http://127.0.0.1:8091/", "site one"));
			assertTrue(ServersTest.serves("http://127.0.0.1:81/", "site two"));

			// edit moves a host to another port; delete takes one out of nginx.conf and the hosts file
			ListView list = (ListView) activity.findViewById(R.id.hostManagerList);
			// Row order isn't assumed, so host two's row is found by its text.
			int rowTwo = row(activity, 0).startsWith("two") ? 0 : 1;
			Phone.contextMenu(Phone.screen(activity), list, rowTwo, 0);
			Phone.answer(BUTTON_POSITIVE, R.id.hostManagerEditTextPort, "8092");
			assertTrue(row(activity, rowTwo).equals("two (port 8092 on " + two.getPath() + ")"));
			File oneFile = new File(NetworkInterfaces.confDir, "one_host.conf");
			Thread.sleep(1000); // the hosts file update of the edit is done: one runs at a time, later ones are dropped
			// 1 - rowTwo is host one's row, and item 1 deletes it along with its file.
			Phone.contextMenu(Phone.screen(activity), list, 1 - rowTwo, 1);
			assertFalse(oneFile.exists());
			assertFalse(read(NetworkInterfaces.confFile).contains(oneFile.getPath()));
			// Polled because the hosts file is rewritten in the background.
			assertTrue(Phone.waitFor(() -> read(hosts).equals("127.0.0.1 localhost\n#begin_hosts (NAMP)\n127.0.0.1 two\n#end_hosts\n"), 20000));

			// an edit saved in the config editor is used on the next start; leaving unsaved changes nothing
			Phone.tap(activity, R.id.editNginxConfigBtn);
			ConfEditorActivity editor = Phone.startedActivity(activity, ConfEditorActivity.class);
			String conf = read(NetworkInterfaces.confFile);
			// The editor shows nginx.conf exactly as it is on disk.
			assertEquals(conf, editor.editor.getText().toString());
			// Adds a server answering on 8095 just before the hosts marker, so the marked block
			// stays as it was.
			editor.editor.setText(conf.replace("#begin_hosts", "server { listen 8095; return 200 \"edited\"; }\n    #begin_hosts"));
			editor.saveButton.performClick();
			// Saving also finishes the editor.
			assertTrue(editor.isFinishing());
			// Item 2 of a host row opens that host's own file in the editor.
			Phone.contextMenu(Phone.screen(activity), list, 0, 2);
			editor = Phone.startedActivity(activity, ConfEditorActivity.class);
			String hostConf = read(hostFiles()[0].getPath());
			assertEquals(hostConf, editor.editor.getText().toString());
			editor.editor.setText("lost");
			// Leaving without Save must leave the host file as it was.
			editor.finish();
			assertEquals(hostConf, read(hostFiles()[0].getPath()));
			// After the restart, both the server added to nginx.conf and host two on 8092 answer.
			ServersTest.restart(activity, R.id.enableNginx, activity.nginxController);
			assertTrue(ServersTest.serves("http://127.0.0.1:8095/", "edited"));
			assertTrue(ServersTest.serves("http://127.0.0.1:8092/", "site two"));

			// the PHP screen opens php.ini and msmtprc in the editor
			Phone.select(activity, 3);
			// Menu entry 3 is the PHP screen, where each button opens the editor on its own file.
			Phone.tap(activity, R.id.editPHPConfigBtn);
			assertEquals(PhpCgiServer.confIniPath, Phone.startedActivity(activity, ConfEditorActivity.class).path);
			Phone.tap(activity, R.id.editMSMTPConfigBtn);
			assertEquals(PhpCgiServer.msmtprcPath, Phone.startedActivity(activity, ConfEditorActivity.class).path);

			// a backup packs the document root; once linked, it and the next one land in Dropbox
			Phone.select(activity, 1);
			// Item 3 backs up row 0, which is host two, the only host left, into a zip whose name
			// starts with the host name.
			Phone.contextMenu(Phone.screen(activity), list, 0, 3);
			File backups = new File(AppPaths.backupDir);
			assertTrue(Phone.waitFor(() -> backups.list((dir, name) -> name.startsWith("two_")).length == 1, 30000));
			File zip = backups.listFiles((dir, name) -> name.startsWith("two_"))[0];
			try (ZipFile entries = new ZipFile(zip)) {
				// The document root's files sit at the top of the zip, so index.html is found by
				// its bare name.
				assertEquals("site two", new String(entries.getInputStream(entries.getEntry("index.html")).readAllBytes()));
			}
			// The pause keeps the two backups more than a second apart, and the check below
			// expects two separate files in Dropbox.
			Thread.sleep(1100);
			Phone.contextMenu(Phone.screen(activity), list, 0, 3);
			File dropbox = new File(System.getProperty("dropbox.dir"), "backup/nginx");
			// A count of 2 means the earlier backup was uploaded as well, not just this one.
			assertTrue(Phone.waitFor(() -> dropbox.list() != null && dropbox.list().length == 2, 30000));
		} finally {
			Phone.exit();
		}
	}
}
