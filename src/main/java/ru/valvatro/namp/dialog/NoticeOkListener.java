/*
 * Handles a notice's OK button by dismissing the dialog and passing the notice's tag to its
 * listener.
 */
package ru.valvatro.namp.dialog;

import android.content.DialogInterface;

final class NoticeOkListener implements DialogInterface.OnClickListener {

    final NoticeDialog dialog;

    NoticeOkListener(NoticeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.dialog.listener.onNoticeClosed(this.dialog.tag);
    }
}
