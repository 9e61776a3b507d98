/*
 * Declares the callback through which an archive task reports its type, success, tag and
 * arguments.
 */
package ru.valvatro.namp.dialog;

public interface ArchiveCallback {

    public void onTaskFinished(int type, boolean success, String tag,
                               Object... args);
}
