/*
 * Checks the MySQL screen against a running database, using the mariadb command-line client. It
 * covers a backup to a dated zip, the restore of a dropped database, an upload to a Dropbox
 * folder, deletion, and a port change made in the config editor. Each step uses what the previous
 * one left, such as the shop database and the single backup zip.
 */
package ru.valvatro.namp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ru.valvatro.namp.host.Phone;
import ru.valvatro.namp.server.MySqlServer;

@RunWith(RobolectricTestRunner.class)
public class MySqlTest {

	/**
	 * Runs one statement as root over TCP and returns the trimmed output, with stderr merged in.
	 * -N drops the column headers, so SELECT 1 yields just 1. An exception comes back as its text,
	 * so a polling caller keeps waiting instead of failing.
	 */
	static String query(String port, String statement) {
		try {
			Process client = new ProcessBuilder("mariadb", "-h", "127.0.0.1", "-P", port, "-u", "root", "-N", "-e", statement)
					.redirectErrorStream(true).start();
			String out = new String(client.getInputStream().readAllBytes()).trim();
			client.waitFor();
			return out;
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Test
	public void run() throws Exception {
		PlayStore.setPurchased(BillingWrapper.fullVersionSku, true);
		MainActivity activity = Phone.launch();
		try {
			assertTrue(Phone.waitFor(() -> activity.databaseController.isRunning(), 30000));
			// Polled until the client gets an answer, since the controller's running state alone
			// doesn't show that queries are accepted.
			assertTrue(Phone.waitFor(() -> query("3306", "SELECT 1").equals("1"), 20000));
			// MyISAM keeps the table as files in the data folder, so the restore check can look
			// for items.MYD. FLUSH TABLES writes those files out before the backup.
			query("3306", "CREATE DATABASE shop; CREATE TABLE shop.items (name VARCHAR(20)) ENGINE=MyISAM;"
					+ " INSERT INTO shop.items VALUES ('lamp'); FLUSH TABLES");
			// Menu entry 2 is the MySQL screen.
			Phone.select(activity, 2);
			ListView list = (ListView) activity.findViewById(R.id.hostManagerList);

			// backup: a zip named by date and time, listed numbered with its date
			Phone.tap(activity, R.id.backupBtn);
			File archives = new File(MySqlServer.MYSQL_ARCHIVE_DIR);
			// The list holds one row beyond the backups, so a count of 2 means the one zip is
			// listed.
			assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 2, 20000));
			File zip = archives.listFiles()[0];
			// The name is a four-digit year, then month, day, hour, minute and second, two digits
			// each.
			assertTrue(zip.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.zip"));
			assertEquals("1. " + MySqlServer.getModifiedDate(zip), Phone.rowText(list, 0, R.id.backupItemText));

			// restore brings a dropped database back after MySQL restarts
			query("3306", "DROP DATABASE shop");
			// Context item 0 restores the zip into the data folder. The file check waits for the
			// extraction, and the restart makes MySQL read it.
			Phone.contextMenu(Phone.screen(activity), list, 0, 0);
			assertTrue(Phone.waitFor(() -> new File(MySqlServer.DATA_DIR, "shop/items.MYD").exists(), 20000));
			ServersTest.restart(activity, R.id.enableMySQL, activity.databaseController);
			assertTrue(Phone.waitFor(() -> query("3306", "SELECT name FROM shop.items").equals("lamp"), 20000));

			// upload: once linked, the zip lands in Dropbox; delete takes the file and the row
			Phone.contextMenu(Phone.screen(activity), list, 0, 2);
			// Upload is chosen a second time, since only once linked does it place the zip under
			// dropbox.dir.
			Phone.contextMenu(Phone.screen(activity), list, 0, 2);
			assertTrue(new File(System.getProperty("dropbox.dir"), "backup/mysql/" + zip.getName()).exists());
			// Item 1 deletes the zip, which leaves just the one non-backup row.
			Phone.contextMenu(Phone.screen(activity), list, 0, 1);
			assertFalse(zip.exists());
			assertEquals(1, list.getAdapter().getCount());

			// my.ini saved in the config editor is used on the next start
			Phone.tap(activity, R.id.editMySQLConfigBtn);
			// The editor must open on my.ini, the file the server reads at start.
			ConfEditorActivity editor = Phone.startedActivity(activity, ConfEditorActivity.class);
			assertEquals(MySqlServer.CONF_INI_PATH, editor.path);
			// Only the port line changes, so after the save and restart the same data answers on
			// 3307.
			editor.editor.setText(editor.editor.getText().toString().replace("port = 3306", "port = 3307"));
			editor.saveButton.performClick();
			ServersTest.restart(activity, R.id.enableMySQL, activity.databaseController);
			assertTrue(Phone.waitFor(() -> query("3307", "SELECT name FROM shop.items").equals("lamp"), 20000));
		} finally {
			Phone.exit();
		}
	}
}
