/*
 * Runs an Apache FtpServer inside an Android service and acts as its user manager, so logins and
 * user lookups are answered from an FtpUserStore. onStartCommand opens the store, reads the port
 * from the default shared preferences and starts the server once. The server and the port are
 * static, so isRunning and getPort work without a bound instance. authenticate checks the password
 * through the store, and getUserByName then builds a BaseUser from the matching row. That user
 * gets the row's home folder, plus write permission only when the store says the name may modify.
 */
package ru.valvatro.namp.projectx;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.valvatro.namp.Settings;
import ru.valvatro.namp.db.FtpUserStore;

/**
 * The FTP server as a service: it serves the users kept in FtpUserStore, each in its own home
 * folder, on the port from the settings.
 */
public final class FTPService extends Service implements UserManager {
	/**
	 * Null means stopped or never started. Being static, the server is kept across start commands
	 * and is visible to callers.
	 */
	private static FtpServer server;
	/**
	 * Stays 0 until the first start and keeps the last used port after a stop.
	 */
	private static int port = 0;
	private FtpUserStore users;

	public static boolean isRunning() {
		return server != null && !server.isStopped();
	}

	public static int getPort() {
		return port;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start command while the server runs changes nothing, so a new port setting takes
		// effect only after a stop and a new start.
		if (!isRunning()) {
			users = new FtpUserStore().open(this);
			// The setting is text, and parseInt throws NumberFormatException on anything that
			// isn't a number.
			port = Integer.parseInt(new Settings(PreferenceManager.getDefaultSharedPreferences(this)).getFtpPort());
			FtpServerFactory factory = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setPort(port);
			factory.addListener("default", listener.createListener());
			// The service answers every user lookup itself, so the users come from the store.
			factory.setUserManager(this);
			server = factory.createServer();
			try {
				server.start();
			} catch (FtpException e) {
				e.printStackTrace();
				// Clearing the field after a failed start keeps isRunning false, so the next start
				// command tries again.
				server = null;
			}
		}
		// START_STICKY has the system recreate the service after it is killed, with a null intent,
		// which this method never reads.
		return START_STICKY;
	}

	public void cleanupAndStopService() {
		// stop is skipped when nothing was started, and the field is cleared either way so
		// isRunning turns false.
		if (server != null) server.stop();
		server = null;
	}

	@Override
	public User authenticate(Authentication authentication) throws AuthenticationFailedException {
		String name;
		if (authentication instanceof AnonymousAuthentication) {
			// Anonymous logins take any password while the anonymous account exists
			name = "anonymous";
		} else if (authentication instanceof UsernamePasswordAuthentication
				&& users.checkCredentials(((UsernamePasswordAuthentication) authentication).getUsername(),
						((UsernamePasswordAuthentication) authentication).getPassword())) {
			name = ((UsernamePasswordAuthentication) authentication).getUsername();
		} else {
			throw new AuthenticationFailedException("Authentication failed");
		}
		// A name that passed the check still fails if no row holds it. getUserByName compares
		// names exactly, so case matters here.
		User user = getUserByName(name);
		if (user == null) throw new AuthenticationFailedException("Authentication failed");
		return user;
	}

	@Override
	public User getUserByName(String name) {
		// Every lookup scans all rows. Each row is a map with username and docDir keys.
		for (Object entry : users.listUsers()) {
			Map row = (Map) entry;
			if (name.equals(row.get("username"))) {
				BaseUser user = new BaseUser();
				user.setName(name);
				user.setHomeDirectory((String) row.get("docDir"));
				List<Authority> authorities = new ArrayList<Authority>();
				// In Apache FtpServer, limits of 0 mean no cap on concurrent logins per user or
				// per IP.
				authorities.add(new ConcurrentLoginPermission(0, 0));
				// Without WritePermission the server refuses uploads and other changes for this
				// user.
				if (users.canModify(name)) authorities.add(new WritePermission());
				user.setAuthorities(authorities);
				return user;
			}
		}
		return null;
	}

	@Override
	public String[] getAllUserNames() {
		List names = new ArrayList();
		for (Object entry : users.listUsers()) names.add(((Map) entry).get("username"));
		return (String[]) names.toArray(new String[0]);
	}

	@Override
	public boolean doesExist(String name) {
		return users.userExists(name);
	}

	@Override
	public void delete(String name) {
		users.deleteUser(name);
	}

	/**
	 * The server can't add or change users through this manager.
	 */
	@Override
	public void save(User user) throws FtpException {
		// Users are added on the FTP screen only
		throw new FtpException("Read-only user list");
	}

	@Override
	public String getAdminName() {
		return "admin";
	}

	@Override
	public boolean isAdmin(String name) {
		// No name counts as admin, not even the one getAdminName returns.
		return false;
	}
}
