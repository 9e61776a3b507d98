/*
 * Declares the callback that learns, by tag, whether a download succeeded.
 */
package ru.valvatro.namp.dialog;

public interface DownloadCallback {

    public void onDownloaded(String tag, boolean success);
}
