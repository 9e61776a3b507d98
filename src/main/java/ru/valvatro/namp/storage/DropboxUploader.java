/*
 * Queues local files for upload to Dropbox and sends them through the Dropbox Sync API once an
 * account is linked. The constructor fetches the shared account manager and starts the link flow
 * when no linked account is present. enqueueUpload adds entries to a static queue, and
 * uploadPending drains that queue only while linked is true.
 */
package ru.valvatro.namp.storage;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import ru.valvatro.namp.MainActivity;

public final class DropboxUploader {
	MainActivity activity;
	private static Queue pendingUploads = new LinkedList<Object>();
	public static boolean linked = false;
	public static DbxAccountManager accountManager;
	public DropboxUploader(MainActivity activity) {
		this.activity = activity;
		accountManager = DbxAccountManager.getInstance(this.activity
				.getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		if (accountManager == null) return;
		// If no account was ever linked, linked keeps its previous value and the link flow starts.
		if (accountManager.hasLinkedAccount()) {
			if (accountManager.getLinkedAccount().isLinked()) {
				linked = true;
				return;
			}
			linked = false;
		}
		accountManager.startLink(activity, 0);
	}
	public static void uploadPending() {
		if (linked) {
			DbxFile dropboxFile;
			while (!pendingUploads.isEmpty()) {
				// Each entry is removed before the upload is tried, so a failed upload is logged
				// and dropped, not retried.
				Map uploadParam = (Map) pendingUploads.remove();
				String filePath = (String) uploadParam.get(0);
				String destFolder = (String) uploadParam.get(1);
				try {
					File file = new File(filePath);
					// The Dropbox path is the destination folder plus the local file's name, so
					// "/x/a.db" with folder "/backup" becomes "/backup/a.db".
					DbxPath dropboxPath = new DbxPath(destFolder + "/" + file.getName());
					dropboxFile = DbxFileSystem.forAccount(accountManager.getLinkedAccount()).create(dropboxPath);
				    try {dropboxFile.writeFromExistingFile(new File(filePath), false);}
				    finally {dropboxFile.close();}
				} 
				catch (DbxException.Unauthorized e) {e.printStackTrace();} 
				catch (DbxPath.InvalidPathException e) {e.printStackTrace();} 
				catch (DbxException e) {e.printStackTrace();} 
				catch (IOException e) {e.printStackTrace();}
	 	 	}
		}
	}
	public static void enqueueUpload(String filePath, String destFolder) {
		// The keys are the boxed integers 0 and 1, matching the get calls in uploadPending.
		Map uploadParam = new HashMap();
		uploadParam.put(0, filePath);
		uploadParam.put(1, destFolder);
		pendingUploads.add(uploadParam);
	}
}
