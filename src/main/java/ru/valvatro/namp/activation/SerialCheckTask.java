/*
 * Checks a serial number against a remote server on a background thread, and stores or verifies a
 * local activation record. start runs the task. doInBackground calls postSerial, which posts the
 * serial, the device id and the device's Google account names, then decrypts the reply with
 * Crypto. The reply is mapped to a code from 0 to 3 and passed to the host activity. Progress
 * values 0 and 1 open and close a ProgressDialog, so the update for 0 must be handled before the
 * one for 1 to leave progressDialog non-null. saveActivation writes an encrypted device-bound
 * value to the "sec" preferences, and isActivated decrypts it and compares it.
 */
package ru.valvatro.namp.activation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.storage.Crypto;
import ru.valvatro.namp.storage.DeviceIds;

public final class SerialCheckTask extends AsyncTask {

    /**
     * These are the decrypted server replies that doInBackground compares with equals, mapping
     * them to codes 0, 1 and 2; any other reply, including the empty string returned on failure,
     * becomes 3.
     */
    public final String emailIncorrect = "email_incorrect";
    public final String serialIncorrect = "serial_incorrect";
    public final String pass = "pass";
    public final String error = "error";
    private final MainActivity activity;
    private final SerialCallback callback;
    private ProgressDialog progressDialog;
    /**
     * Holds only the most recent progress value handled on the UI thread.
     */
    private int progressState;
    private String serial = null;
    private final String checkUrl = "http://vendor.example/app/checkSerial.php";

    public SerialCheckTask(final MainActivity activity, final String serial) {
        this.activity = activity;
        this.serial = serial;
        // The cast throws ClassCastException at construction unless the passed MainActivity
        // implements SerialCallback.
        callback = (SerialCallback) activity;
    }


    // Sends the serial, device id and Google account names to the server and returns its decrypted verdict.
    private String postSerial(final String serial) {
        // Every failure path below resets response to the empty string, which doInBackground maps
        // to code 3.
        String response = "";
        try {

            AccountManager manager = AccountManager.get(MainActivity.appContext);
            Account[] accounts = manager.getAccountsByType("com.google");

            // Each name is followed by a space, so accounts a and b give "a b ", and no accounts
            // give an empty string.
            String emails = "";
            for (Account account : accounts) {
                emails = emails + account.name + " ";
            }

            // The collected names are shown on the home screen before the request is sent.
            activity.postHomeText(Strings.accountsLabel + emails);

            // Each value is URL-encoded as UTF-8, and String.valueOf turns a null serial into the
            // text "null".
            String postData = "serial=" + URLEncoder.encode(String.valueOf(serial), "UTF-8")
                    + "&deviceID=" + URLEncoder.encode(String.valueOf(DeviceIds.getDeviceId(MainActivity.appContext)), "UTF-8")
                    + "&emails=" + URLEncoder.encode(emails, "UTF-8");
            URL url;
            String result;
            url = new URL(checkUrl);
            result = "";
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Because every value is URL-encoded, postData is plain ASCII, so its char count
                // equals the number of bytes written below.
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
                connection.setDoOutput(true);
                final OutputStream out = connection.getOutputStream();
                try {
                    out.write(postData.getBytes());
                } finally {
                    out.close();
                }


                // The body is decoded as Windows-1251 and its lines are joined without separators,
                // so line breaks are dropped before decryption.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "Windows-1251"));
                try {
                    String line = reader.readLine();
                    while (line != null) {
                        result += line;
                        line = reader.readLine();
                    }
                } finally {
                    reader.close();
                }
            }

            Crypto crypto = new Crypto();
            try {
                // Any decryption failure yields an empty response rather than propagating.
                response = new String(crypto.decrypt(result.trim()), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                response = "";
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            response = "";
        } catch (MalformedURLException e) {
            e.printStackTrace();
            response = "";
        } catch (IOException e) {
            e.printStackTrace();
            response = "";
        }

        return response;
    }

    @TargetApi(11)
    public final void start() {
        // From API 11 the task runs on the shared thread pool instead of the serial executor that
        // execute uses there.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        // This queues the dialog opening on the UI thread before the network call blocks this
        // worker thread.
        publishProgress(0);

        String response = postSerial(serial);

        // The callback is invoked from this worker thread, before progress value 1 is published to
        // dismiss the dialog.
        if (response.equals(emailIncorrect)) {
            callback.onActivationResult(0);
        } else if (response.equals(serialIncorrect)) {
            callback.onActivationResult(1);
        } else if (response.equals(pass)) {
            callback.onActivationResult(2);
        } else {
            callback.onActivationResult(3);
        }

        publishProgress(1);
        return null;
    }

    @Override
    protected final void onProgressUpdate(final Object... values) {
        super.onProgressUpdate(values);
        progressState = (Integer) values[0];
        switch (progressState) {
            case 0:
                // The dialog is indeterminate and not cancelable, so it stays up until case 1
                // cancels it.
                progressDialog = ProgressDialog.show(activity, Strings.serialCheckTitle, Strings.serialCheckMessage, true, false);
                progressDialog.show();
                break;
            case 1:
                progressDialog.cancel();
                break;
        }
    }

    public static void openPurchasePage(final Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/purchase.html")));
    }


    /**
     * Stores Crypto's encryption of the device id plus a fixed suffix, as hex, under key "value".
     * If encryption throws, nothing is put, but commit still runs and leaves any earlier value in
     * place.
     */
    public static void saveActivation(final Context context) {


        SharedPreferences sharedPreferences = context.getSharedPreferences("sec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String toEncrypt = DeviceIds.getDeviceId(MainActivity.appContext) + "32eh2jrk345h34jgdcn34";


        Crypto crypto = new Crypto();


        try {
            final byte[] encrypted = crypto.encrypt(toEncrypt);
            final String secret = Crypto.toHex(encrypted);
            editor.putString("value", secret);
        } catch (Exception e) {
            e.printStackTrace();
        }


        editor.commit();
    }

    /**
     * Returns true whenever MainActivity.instance reports it is unlocked. Otherwise it returns
     * true only if the stored value decrypts to this device's id plus the suffix used by
     * saveActivation, compared ignoring case.
     */
    public static boolean isActivated(final Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("sec", Context.MODE_PRIVATE);
        String value = sharedPreferences.getString("value", "");

        boolean isValid = false;

        // A missing or empty value skips decryption and leaves isValid false.
        if (!value.equalsIgnoreCase("")) {

            Crypto crypto = new Crypto();
            String decoded = "";
            try {
                decoded = new String(crypto.decrypt(value));
            } catch (Exception e) {
                e.printStackTrace();
                // A value that cannot be decrypted is treated as a mismatch.
                decoded = "";
            }

            isValid = decoded.equalsIgnoreCase(DeviceIds.getDeviceId(context) + "32eh2jrk345h34jgdcn34");
        }
        // MainActivity.instance must be non-null when this is called.
        return MainActivity.instance.isUnlocked() ? true : isValid;
    }
}
