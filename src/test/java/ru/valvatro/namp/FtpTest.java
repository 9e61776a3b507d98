package ru.valvatro.namp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.billing.PlayStore;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import ru.valvatro.namp.host.Phone;
import ru.valvatro.namp.projectx.FTPService;

@RunWith(RobolectricTestRunner.class)
public class FtpTest {

	/**
	 * Returns null when the server refuses the name or password, so callers can assert a refused
	 * login. Passive mode is set after login, so data connections are opened from the client side.
	 */
	static FTPClient login(int port, String user, String password) throws IOException {
		FTPClient client = new FTPClient();
		client.connect("127.0.0.1", port);
		if (!client.login(user, password)) {
			client.disconnect();
			return null;
		}
		client.enterLocalPassiveMode();
		return client;
	}

	/**
	 * Opens the add-user dialog, fills in name, home folder and the modify box, and presses OK.
	 * Every user added here has the password secret.
	 */
	static void addUser(MainActivity activity, String name, String home, boolean modify) {
		Phone.tap(activity, R.id.addUserBtn);
		Phone.answer(BUTTON_POSITIVE, R.id.ftpUsersManagerUsername, name, R.id.ftpUsersManagerPassword, "secret",
				R.id.ftpUsersManagerHomeDir, home, R.id.ftpUsersManagerIsModifyAllow, modify);
	}

	@Test
	public void run() throws Exception {
		// Set before launch, so the start-up checks already see the full version.
		PlayStore.setPurchased(BillingWrapper.fullVersionSku, true);
		MainActivity activity = Phone.launch();
		try {
			assertTrue(Phone.waitFor(FTPService::isRunning, 30000));
			File home = new File(AppPaths.externalRoot, "www");
			home.mkdirs();
			Files.write(new File(home, "hello.txt").toPath(), "hello".getBytes());
			// Menu entry 4 is the FTP screen.
			Phone.select(activity, 4);
			ListView list = (ListView) activity.findViewById(R.id.usersManagerList);

			// an empty name, a missing folder and a used name (in any case) each show their notice and store nothing
			addUser(activity, "", home.getPath(), false);
			addUser(activity, "alice", home + "/none", false);
			// This is the only add that succeeds. The next two reuse the name, once with a capital
			// A, and are refused with the used-name notice.
			addUser(activity, "alice", home.getPath(), false);
			addUser(activity, "alice", home.getPath(), true);
			addUser(activity, "Alice", home.getPath(), true);
			String error = Strings.errorTitle + ": ";
			assertTrue(Phone.notices().containsAll(Arrays.asList(error + Strings.emptyUserName, error + Strings.directoryMissing,
					error + Strings.userExists)));
			// Exactly one stored row shows that the four rejected adds stored nothing.
			assertEquals(1, activity.ftpController.userStore.listUsers().size());
			assertEquals("alice ( " + home + " )", Phone.rowText(list, 0, R.id.ftpUser));

			// the user logs in, lists and downloads its files, and may not upload; a wrong password is refused
			assertEquals(null, login(2121, "alice", "wrong"));
			// 2121 is the port in effect at launch, until the port steps below move it.
			FTPClient alice = login(2121, "alice", "secret");
			assertEquals("hello.txt", alice.listNames()[0]);
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			assertTrue(alice.retrieveFile("hello.txt", file));
			assertEquals("hello", file.toString());
			// alice was added with modify off, so she has no WritePermission and the upload is
			// refused.
			assertFalse(alice.storeFile("new.txt", new ByteArrayInputStream("new".getBytes())));
			alice.disconnect();

			// once edited to may modify, it uploads
			Phone.contextMenu(Phone.screen(activity), list, 0, 0);
			// Context item 0 opens the edit dialog, and only the modify box changes. A fresh login
			// is needed because getUserByName builds the permissions at login.
			Phone.answer(BUTTON_POSITIVE, R.id.ftpUsersManagerIsModifyAllow, true);
			alice = login(2121, "alice", "secret");
			assertTrue(alice.storeFile("new.txt", new ByteArrayInputStream("new".getBytes())));
			alice.disconnect();
			assertEquals("new", new String(Files.readAllBytes(new File(home, "new.txt").toPath())));

			// delete takes a user whose name has capitals
			addUser(activity, "Bob", home.getPath(), false);
			// Context item 1 deletes. Bob is row 1, and the count falls back to one, so the delete
			// matched the capitalised name.
			Phone.contextMenu(Phone.screen(activity), list, 1, 1);
			assertEquals(1, activity.ftpController.userStore.listUsers().size());

			// anonymous logins work only while the anonymous toggle is on
			assertEquals(null, login(2121, "anonymous", "me@example.org"));
			// Turning the toggle on adds the anonymous account and posts its notice. Any password
			// is then accepted for anonymous.
			Phone.tap(activity, R.id.enableAnonym);
			assertTrue(Phone.notices().contains(Strings.infoTitle + ": " + Strings.anonymousAdded));
			login(2121, "anonymous", "me@example.org").disconnect();
			Phone.tap(activity, R.id.enableAnonym);
			assertEquals(null, login(2121, "anonymous", "me@example.org"));
			// The toggle is turned on again, and then the anonymous row (row 1) is deleted. The
			// toggle must follow and show off, which leaves only alice listed.
			Phone.tap(activity, R.id.enableAnonym);
			Phone.contextMenu(Phone.screen(activity), list, 1, 1);
			assertFalse(((ToggleButton) activity.findViewById(R.id.enableAnonym)).isChecked());
			assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());

			// set port: outside 1025-65534 refused; a new port is used after a restart
			Phone.tap(activity, R.id.setPortBtn);
			// 1024 is just below the accepted range, so the stored port stays 2121.
			Phone.answer(BUTTON_POSITIVE, R.id.port, "1024");
			assertTrue(Phone.notices().contains(error + Strings.invalidPortMessage));
			assertEquals("2121", MainActivity.settings.getFtpPort());
			Phone.tap(activity, R.id.setPortBtn);
			Phone.answer(BUTTON_POSITIVE, R.id.port, "2122");
			assertEquals("2122", ((TextView) activity.findViewById(R.id.port)).getText().toString());
			// The server is turned off and on, because a running server ignores a new start and
			// keeps its old port.
			Phone.tap(activity, R.id.enableFTP);
			assertFalse(FTPService.isRunning());
			Phone.tap(activity, R.id.enableFTP);
			assertTrue(Phone.waitFor(FTPService::isRunning, 30000));
			login(2122, "alice", "secret").disconnect();
			// Connecting to the old port must fail. Reaching the throw means something still
			// listens there.
			try {
				new FTPClient().connect("127.0.0.1", 2121);
				throw new AssertionError("the old port still answers");
			} catch (IOException refused) {
			}

			Phone.select(activity, 0);
			// Menu entry 0 is Home. Its summary shows the running server, the new port and the one
			// remaining user.
			assertTrue(Phone.homeText(activity).contains("FTP server: running\nPort: 2122\nUsers: 1"));
			Phone.exitApp(activity);
			assertFalse(FTPService.isRunning());
		} finally {
			Phone.exit();
		}
	}
}
