/*
 * Downloads a URL into a local file on a background thread, while a progress dialog on the UI
 * thread shows the bytes received. start() launches the task. downloadFile checks connectivity,
 * then streams the response into the file and reports progress through publishProgress codes 0
 * (show dialog), 1 (bytes so far) and 2 (dismiss), which onProgressUpdate turns into dialog
 * changes. Without a connection it shows a notice instead. Either way, the callback then receives
 * the tag and a success flag on the background thread.
 */
package ru.valvatro.namp.dialog;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;

/**
 * Implements NoticeListener so it can serve as the listener of the no-connection notice, whose
 * closing it ignores.
 */
public final class DownloadTask extends AsyncTask
        implements NoticeListener {

    private final MainActivity activity;
    private final DownloadCallback callback;
    public String url = "";
    public String path = "";
    private String tag = "";
    private ProgressDialog progressDialog;

    public DownloadTask(DownloadCallback callback, MainActivity activity, String url,
                        String path, String tag) {
        this.callback = callback;
        this.activity = activity;
        this.url = url;
        this.path = path;
        this.tag = tag;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {

        return downloadFile();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // values[0] is the stage code; code 1 also carries the running byte total as a Long in
        // values[1].
        switch ((Integer) values[0]) {
            case 0:
                // pre
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(Strings.downloadTitle);
                progressDialog.setMessage(Strings.downloadStartMessage);
                progressDialog.show();

                break;
            case 1:
                // progress
                long value = (Long) values[1];
                // Uses decimal megabytes: 2,500,000 bytes shows as 2.5 mb.
                float megabytes = (float) value / 1000000;
                progressDialog.setMessage(Strings.downloadedLabel + " "
                        + megabytes + " mb");
                break;
            case 2:
                // post
                progressDialog.dismiss();
                break;
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void start() {
        // From Honeycomb on, the thread-pool executor lets this run in parallel with other tasks
        // instead of being queued serially.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute();
    }

    private Void downloadFile() {
        boolean success = true;
        ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = (conn.getActiveNetworkInfo() != null && conn
                .getActiveNetworkInfo().isConnectedOrConnecting());

        if (isConnected) {

            publishProgress(0);

            File output;
            try {
                output = new File(this.path);
                // An existing file at path is replaced by an empty one before writing starts.
                if (output.exists()) {
                    output.delete();
                    output.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(output);
                long total = 0;
                // download the file
                URL u = new URL(this.url);
                URLConnection connection = u.openConnection();
                BufferedInputStream bis = new BufferedInputStream(
                        connection.getInputStream());

                // Uses a 64 KB buffer; progress is published once per read, so the dialog updates
                // after every chunk.
                byte data[] = new byte[1024 * 64];
                int count;
                while ((count = bis.read(data)) != -1) {
                    fos.write(data, 0, count);
                    total += count;
                    publishProgress(1, total);
                }

                bis.close();
                fos.flush();
                fos.close();
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
            publishProgress(2);
        } else {
            NoticeDialog notice = new NoticeDialog();
            notice.showNotice(this, activity.getSupportFragmentManager(),
                    Strings.noConnectionTitle, Strings.noConnectionMessage,
                    "default");
            success = false;
        }
        this.callback.onDownloaded(this.tag, success);
        return null;

    }

    @Override
    public void onNoticeClosed(String tag) {
        //do nothing
    }

}
