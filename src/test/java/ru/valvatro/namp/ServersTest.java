package ru.valvatro.namp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

import ru.valvatro.namp.host.Phone;
import ru.valvatro.namp.projectx.FTPService;
import ru.valvatro.namp.server.ServerControl;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	/** Turns the server's toggle on the screen shown off and on again. */
	static void restart(MainActivity activity, int toggle, ServerControl server) {
		// Turning it off must finish before the second tap. Otherwise that tap would land on a
		// server still shutting down.
		Phone.tap(activity, toggle);
		assertTrue(Phone.waitFor(() -> !server.isRunning(), 60000));
		Phone.tap(activity, toggle);
		assertTrue(Phone.waitFor(server::isRunning, 30000));
		// Without this, a start task still in its 3 s check could relaunch a server that the next
		// step turns off.
		assertTrue(startsDone());
	}

	/**
	 * Waits until the start tasks have seen their servers up. A task checks 3 s after it launched
	 * its server and launches it again if it is gone, so a server turned off before then comes back.
	 */
	static boolean startsDone() {
		// getActiveCount counts only tasks now running, so 0 means no start task is mid-check. The
		// field is declared as a plain Executor, hence the cast.
		return Phone.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 30000);
	}

	/** The page at the address, or the error met. */
	static String get(String url) {
		// The JDK's default http.nonProxyHosts leaves out localhost and 127.*, so this reaches
		// nginx directly and not through the proxy that Web.start sets.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			// An error comes back as text so the match just fails and waitFor tries again, instead
			// of the exception ending the wait.
			return e.toString();
		}
	}

	/** Waits until the page at the address matches (a just started nginx may not listen yet). */
	static boolean serves(String url, String regex) {
		// matches must cover the whole page, so patterns start with (?s).* to let the dot cross
		// line breaks.
		return Phone.waitFor(() -> get(url).matches(regex), 30000);
	}

	// short names: the php-cgi socket's path, in the test's data folder, must stay short
	@Test
	public void run() throws Exception {
		PlayStore.setPurchased(BillingWrapper.fullVersionSku, true);
		MainActivity activity = Phone.launch();
		try {
			assertTrue(new File(AppPaths.componentsDir + "/nginx/conf/nginx.conf").exists());
			assertTrue(new File(AppPaths.htdocsDir + "/index.php").exists());
			assertTrue(Phone.waitFor(() -> activity.nginxController.isRunning() && activity.databaseController.isRunning()
					&& activity.phpController.isRunning() && FTPService.isRunning(), 30000));
			assertTrue(startsDone());

			// a host for htdocs serves index.php through php-cgi once nginx restarts
			Phone.select(activity, 1);
			Phone.tap(activity, R.id.addHostBtn);
			Phone.answer(DialogInterface.BUTTON_POSITIVE, R.id.hostManagerEditTextHostname, "site",
					R.id.hostManagerEditTextPort, "8081", R.id.hostManagerEditTextDocRoot, AppPaths.htdocsDir);
			restart(activity, R.id.enableNginx, activity.nginxController);
			assertTrue(serves("http://127.0.0.1:8081/index.php", "(?s).*PHP \\d+\\.\\d+.* on nginx.*"));

			// a database created by a client shows on Home
			assertEquals("", MySqlTest.query("3306", "CREATE DATABASE shop"));
			Phone.select(activity, 2);
			Phone.tap(activity, R.id.enableMySQL);
			assertTrue(Phone.waitFor(() -> !activity.databaseController.isRunning(), 60000));
			Phone.select(activity, 0);
			String home = Phone.homeText(activity);
			assertTrue(home, home.contains("Nginx server: running") && home.contains("MySQL server: stopped")
					&& home.contains("shop") && home.contains("http://site:8081"));
			Phone.select(activity, 2);
			Phone.tap(activity, R.id.enableMySQL);
			assertTrue(Phone.waitFor(() -> activity.databaseController.isRunning(), 30000));

			Phone.select(activity, 3);
			restart(activity, R.id.enablePHPFastCGI, activity.phpController);

			// Exit sends the servers their kill; mysqld takes a moment to shut down
			Phone.exitApp(activity);
			// Waits until none of the four is running. One still up keeps the condition false.
			assertTrue(Phone.waitFor(() -> !(activity.nginxController.isRunning() || activity.databaseController.isRunning()
					|| activity.phpController.isRunning() || FTPService.isRunning()), 60000));
		} finally {
			Phone.exit();
		}
	}
}
