/*
 * Declares the callback that receives a notice's tag when the notice is closed.
 */
package ru.valvatro.namp.dialog;

public interface NoticeListener {

    public void onNoticeClosed(String tag);
}
