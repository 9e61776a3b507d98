/*
 * Opens the nampdatabase SQLite file at schema version 1 and creates its only table, ftpusers,
 * whose columns FtpUserStore reads and writes.
 */
package ru.valvatro.namp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(final Context context) {
		super(context, "nampdatabase", null, 1);
	}

	public void onCreate(final SQLiteDatabase db) {
		db.execSQL("create table ftpusers (_id integer primary key autoincrement, username TEXT not null, password TEXT, docDir TEXT not null, can_modify BOOLEAN not null);");
	}

	/**
	 * SQLiteOpenHelper calls this when the stored version is lower than the one passed to super;
	 * ftpusers is dropped and recreated empty, so all FTP accounts are lost.
	 */
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS ftpusers");
		onCreate(db);
	}
}
