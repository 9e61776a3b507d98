/*
 * Asks an activation server, in the background, how much of a ten-day period is left for this
 * device, and reports the outcome to an UpdateListener. startCheck launches the task.
 * doInBackground opens a progress dialog through publishProgress, then calls requestServerStatus
 * to POST the device id and decrypt the reply, and parses two numbers from it. When time remains,
 * the days, hours, minutes and seconds left go into static fields read through the getters, so
 * they keep the last successful result across instances.
 */
package ru.valvatro.namp.activation;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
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
import java.util.StringTokenizer;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.storage.Crypto;
import ru.valvatro.namp.storage.DeviceIds;

public final class UpdateChecker extends AsyncTask {
    /**
     * Set to the activity in the constructor. It receives 0 when time remains, 1 when the period
     * has run out, and 2 when the reply can't be parsed.
     */
    UpdateListener listener;
    private final String checkUrl = "https://activation.example/namp/checkNEW.php";
    private final MainActivity activity;
    private ProgressDialog progressDialog;
    private int progressState;

    /**
     * These stay empty until a check finds time remaining. A later expired or failed check leaves
     * the earlier values in place.
     */
    private static String remainingDays="";
    private static String remainingHours="";
    private static String remainingMinutes="";
    private static String remainingSeconds="";

    public static String getRemainingDays() {
        return remainingDays;
    }
    public static String getRemainingHours() {
        return remainingHours;
    }
    public static String getRemainingMinutes() {
        return remainingMinutes;
    }
    /**
     * Returns the decrypted reply, or the raw reply if decryption throws. It returns an empty
     * string if the request failed, because network exceptions are only printed.
     */
    private static String requestServerStatus() {
        String data = "";
        URL targetUrl;
        HttpURLConnection urlConn = null;
        OutputStream os = null;
        BufferedReader consoleReader = null;
        String str= "";

        try {
            // The form-encoded body has a single deviceID field, taken through the application
            // context.
            data = "deviceID=" + DeviceIds.getDeviceId(MainActivity.appContext);
            targetUrl = new URL("https://activation.example/namp/checkNEW.php");
            urlConn = (HttpURLConnection) targetUrl.openConnection();
            if (urlConn != null) {
                urlConn.setRequestMethod("POST");
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConn.setRequestProperty("Content-Length", String.valueOf(data.length()));
                urlConn.setDoOutput(true);
                os = urlConn.getOutputStream();
                try {
                    os.write(data.getBytes());
                } finally {
                    os.close();
                }
                // The reply is decoded as Windows-1251, and its lines are joined with no
                // separators before decryption.
                consoleReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "Windows-1251"));
                try {
                    String line;
                    while ((line = consoleReader.readLine()) != null) {
                        str += line;
                    }
                } finally {
                    consoleReader.close();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            urlConn.disconnect();
        }
    Crypto c=new Crypto();

        try {
            str=new String(c.decrypt(str.trim()),"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void startCheck() {
        // From API 11 the task runs on the thread pool executor, so it doesn't wait behind other
        // AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= 11/*HONEYCOMB*/)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute();
    }

    @Override
    protected final Object doInBackground(Object... unused) {
        // Progress 0 makes onProgressUpdate open the dialog on the UI thread, and progress 1 at
        // the end closes it.
        publishProgress(0);
    String s = requestServerStatus();
    String str="";
        int secondsLeft=0;
        // A valid reply is 21 characters holding two space-separated numbers, such as two 10-digit
        // values and one space. Any other length, including the empty reply of a failed request,
        // gives -1.
        if (s.length()==21) {
            StringTokenizer stOK = new StringTokenizer(s, " ");
            if (stOK.countTokens()!=2) {
                str= "-1";
            } else {
                int lastUpdatedInDays = Integer.valueOf(stOK.nextToken()).intValue();
                int currentTimeInDays =Integer.valueOf(stOK.nextToken()).intValue();
                int updatePeriod=10;
                // The allowance is 10 * 86400 = 864000 seconds minus the second number less the
                // first. A difference of 90061 leaves 773939.
                secondsLeft=updatePeriod*86400-(currentTimeInDays-lastUpdatedInDays);
                if (secondsLeft> 0) {
                    // Delete Day
                    int daysLeft=Math.round(secondsLeft/86400);
                    // Each part uses integer division, largest unit first. 773939 gives 8 days
                    // (remainder 82739), then 22 hours (remainder 3539), then 58 minutes and 59
                    // seconds.
                    secondsLeft-=daysLeft*24*60*60;

                    // Delete Hour
                    int hoursLeft=Math.round(secondsLeft / 3600);
                    secondsLeft-=hoursLeft*60*60;

                    // Delete Minute
                    int minutesLeft=Math.round(secondsLeft / 60);
                    secondsLeft-=minutesLeft*60;

                    // Delete Second
                    int secondsLeftRemainder=Math.round(secondsLeft);

                    str= "1";

                    remainingDays=String.valueOf(daysLeft);
                    remainingHours=String.valueOf(hoursLeft);
                    remainingMinutes=String.valueOf(minutesLeft);
                    remainingSeconds=String.valueOf(secondsLeftRemainder);


                } else {
                    // Zero or negative time left counts as expired, and the remaining* fields are
                    // not reset.
                    str="0";
                }
            }
        } else {
            str = "-1";
        }
        // These callbacks run on the background thread, before the dialog is closed.
        if (str.equals("1")) listener.onResult(0);
        if (str.equals("0")) listener.onResult(1);
        if (str.equals("-1")) listener.onResult(2);
        publishProgress(1);
        return null;
    }


    @Override
    protected final void onProgressUpdate(Object... progress) {
        super.onProgressUpdate(progress);
        progressState = (Integer) progress[0];
        switch (progressState) {
            case 0:
                progressDialog = ProgressDialog.show(activity, Strings.activationCheckTitle,
                        Strings.activationCheckMessage, true, false);

                progressDialog.show();
                break;
            case 1:
                progressDialog.cancel();
                break;
            default:
                break;
        }
    }

    /**
     * The activity also serves as the listener, so MainActivity must implement UpdateListener.
     */
    public UpdateChecker(MainActivity activity1) {
        activity = activity1;
        this.listener=activity1;
    }


}
