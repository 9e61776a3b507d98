/*
 * Zips a directory tree into a file (task type 1) or extracts a zip archive into a directory (type
 * 2) on a background thread, with an indeterminate progress dialog on the UI thread.
 * runInBackground publishes stage 3 to show the dialog, stage 5 with a file name for each file
 * processed, and stage 4 to close it; onProgressUpdate maps these stages to dialog calls. Failures
 * clear the shared success flag instead of propagating. The callback then receives the type,
 * success, tag and the original args. start() launches it, on the thread pool from Honeycomb on.
 */
package ru.valvatro.namp.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.valvatro.namp.Strings;

public final class FileArchiveTask extends AsyncTask {

    ArchiveCallback callback;
    Activity activity;
    /**
     * Arguments by type: for 1, the source directory then the target zip file; for 2, the zip file
     * then the target directory.
     */
    Object[] args;
    private ProgressDialog progressDialog;
    /**
     * Set on the background thread and only ever cleared, so a single failure makes the whole task
     * report failure.
     */
    private boolean success = true;
    private final int taskType;
    private int stage;
    private String tag = null;

    public FileArchiveTask(ArchiveCallback callback, Activity activity, int type,
                           String tag, Object... args) {

        this.callback = callback;
        this.activity = activity;
        this.taskType = type;
        this.args = args;
        this.tag = tag;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        return runInBackground();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        stage = (Integer) values[0];
        switch (stage) {
            case 3:
                if (taskType == 1) {
                    // The dialog is indeterminate and not cancelable, so it stays open until stage
                    // 4 closes it.
                    progressDialog = ProgressDialog.show(activity, Strings.archiveTitle, Strings.zipMessage, true, false);
                } else if (taskType == 2) {
                    progressDialog = ProgressDialog.show(activity, Strings.archiveTitle, Strings.unzipMessage, true, false);
                }
                if (progressDialog != null) {
                    progressDialog.show();
                }

                break;
            case 4:
                // post
                progressDialog.cancel();
                break;
            case 5:                         // progress
                // Shows which file is being processed, while the dialog stays indeterminate.
                String fileName = (String) values[1];
                progressDialog.setMessage(Strings.processingFileLabel + " " + fileName);
                break;
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute();
    }

    /**
     * Entries that resolve outside targetDirectory are skipped and mark the task unsuccessful; the
     * remaining entries are still extracted. A missing archive also marks it unsuccessful.
     */
    private void unzip(File zipFile, File targetDirectory) throws IOException {

        // The target directory is created first, so extracting into a new location works.
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }

        if (zipFile.exists()) {
            ZipFile zfile = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zfile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against the target; a name such as ../x resolves
                // outside it and is rejected by isInside.
                File file = new File(targetDirectory, entry.getName());
                if (!isInside(targetDirectory, file)) {
                    success = false;
                    continue;
                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    publishProgress(5, file.getName());
                    // Parent directories are created because an archive need not list directory
                    // entries before the files inside them.
                    file.getParentFile().mkdirs();
                    InputStream in = zfile.getInputStream(entry);
                    try {
                        OutputStream out = new FileOutputStream(file);
                        try {
                            copy(in, out);
                        } finally {
                            out.close();
                        }
                    } catch (Throwable e) {
                        success = false;
                    } finally {
                        in.close();
                    }
                }
            }
            zfile.close();
        } else {
            success = false;
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Appending
     * the separator keeps a sibling such as /data/out2 from matching the base /data/out.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Copies until read returns -1; neither stream is closed here, because the callers own them.
     */
    private static void copy(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];

        while (true) {
            int readCount = in.read(buffer);
            if (readCount < 0) {
                break;
            }
            out.write(buffer, 0, readCount);
        }
    }

    private Void runInBackground() {
        publishProgress(3);
        switch (taskType) {
            case 1:
                /* params passed are: source directory, target zip file */
                File file = (File) args[1];
                OutputStream out;
                try {

                    File folder = (File) args[0];
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    // Entry names are paths relative to the source folder's URI, so the archive
                    // does not contain the folder itself.
                    URI base = folder.toURI();
                    // Used as a stack, so directories are walked depth-first; the children of each
                    // popped directory are listed.
                    Deque<File> queue = new LinkedList<File>();
                    queue.push(folder);
                    out = new FileOutputStream(file);

                    try {
                        ZipOutputStream zout = new ZipOutputStream(out);
                        // closing the zip stream also closes the file stream
                        out = zout;

                        while (!queue.isEmpty()) {

                            folder = queue.pop();
                            for (File kid : folder.listFiles()) {
                                String name = base.relativize(kid.toURI()).getPath();
                                if (kid.isDirectory()) {
                                    queue.push(kid);
                                    // Directory entries need a trailing slash for ZipEntry to
                                    // treat them as directories.
                                    name = name.endsWith("/") ? name : name + "/";
                                    zout.putNextEntry(new ZipEntry(name));
                                } else {
                                    publishProgress(5, kid.getName());
                                    zout.putNextEntry(new ZipEntry(name));
                                    InputStream in = new FileInputStream(kid);

                                    try {
                                        copy(in, zout);
                                    } finally {
                                        in.close();
                                    }
                                    zout.closeEntry();
                                }
                            }

                        }

                    } catch (Throwable e) {
                        // Any failure mid-walk stops zipping; the partial archive is still closed
                        // in finally.
                        success = false;
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // Reached when the output file cannot be opened or closing it fails.
                    success = false;
                    e.printStackTrace();
                }
                break;
            case 2:
                /* params passed are: zip file, target directory */
                File zipFile = (File) args[0];
                File targetDirectory = (File) args[1];

                try {
                    unzip(zipFile, targetDirectory);
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // Stage 4 asks the UI thread to close the dialog; the callback is then invoked here, on
        // the background thread.
        publishProgress(4);
        this.callback.onTaskFinished(taskType, success, this.tag, args);
        return null;
    }
}
