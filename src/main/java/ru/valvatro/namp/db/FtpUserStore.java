/*
 * Keeps FTP accounts in the ftpusers table: adding, listing, updating and deleting users, plus
 * checking credentials and the modify permission. open must be called first, because it creates
 * the helper and the writable database every other method uses. Existence checks and deletion
 * match usernames ignoring case, while updates, credential checks and permission lookups match
 * them exactly.
 */
package ru.valvatro.namp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FtpUserStore {
	private DatabaseHelper helper;
	private SQLiteDatabase database;

	/**
	 * Returns the new row id, or -1 when a user with the same name in any letter case already
	 * exists; insert also returns -1 on a database error.
	 */
	public final long addUser(final String username, final String password, final String docDir, final boolean canModify) {
		long result = -1L;
		if (!this.userExists(username)) {
			final ContentValues values = new ContentValues();
			values.put("username", username);
			values.put("password", password);
			values.put("docDir", docDir);
			// The boolean is stored as 1 or 0, which canModify compares against 1.
			values.put("can_modify", canModify);
			result = this.database.insert("ftpusers", null, values);
		}
		return result;
	}

	/**
	 * Builds one map per row keyed by column name; _id comes back as an Integer and can_modify as
	 * a Long of 1 or 0.
	 */
	public final List listUsers() {
		final List users = new ArrayList();
		final Cursor cursor = this.database.query("ftpusers", new String[] { "_id", "username", "password", "docDir", "can_modify" }, null, null, null, null, null);
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final Map user = new HashMap();
			user.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
			user.put("username", cursor.getString(cursor.getColumnIndex("username")));
			user.put("password", cursor.getString(cursor.getColumnIndex("password")));
			user.put("docDir", cursor.getString(cursor.getColumnIndex("docDir")));
			user.put("can_modify", cursor.getLong(cursor.getColumnIndex("can_modify")));
			users.add(user);
			cursor.moveToNext();
		}
		cursor.close();
		return users;
	}

	public final FtpUserStore open(final Context context) {
		this.helper = new DatabaseHelper(context);
		this.database = this.helper.getWritableDatabase();
		return this;
	}

	/**
	 * Rows are matched by the exact old username, so a name differing only in case updates
	 * nothing; the new name is not checked against other users.
	 */
	public final void updateUser(final String oldUsername, final String username, final String password, final String docDir, final boolean canModify) {
		final ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("password", password);
		values.put("docDir", docDir);
		values.put("can_modify", canModify);
		this.database.update("ftpusers", values, "username = ?", new String[] { oldUsername });
	}

	public final boolean userExists(final String username) {
		// Lowering both sides makes "Bob" and "bob" the same user, which is what stops addUser
		// from creating case variants.
		final String lowerUsername = username.toLowerCase();
		final Cursor cursor = this.database.rawQuery("select username from ftpusers where lower(username) = ?", new String[] { lowerUsername });
		final boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	public final boolean checkCredentials(final String username, final String password) {
		// Both username and password must match exactly; the result is true when at least one row
		// matches.
		final Cursor cursor = this.database.rawQuery("select username from ftpusers where username = ? AND password = ?", new String[] { username, password });
		final boolean valid = cursor.getCount() > 0;
		cursor.close();
		return valid;
	}

	public final void deleteUser(final String username) {
		final String lowerUsername = username.toLowerCase();
		// Removes every row whose name equals the argument ignoring case.
		this.database.delete("ftpusers", "lower(username) = ?", new String[] { lowerUsername });
	}

	public final boolean canModify(final String username) {
		long result = 0L;
		// An unknown username leaves result at 0 and returns false; a known user returns true only
		// when can_modify holds 1.
		final Cursor cursor = this.database.rawQuery("select can_modify from ftpusers where username = ?", new String[] { username });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getLong(cursor.getColumnIndex("can_modify"));
		}
		cursor.close();
		return result == 1L;
	}
}
