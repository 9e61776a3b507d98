/*
 * Handles the positive button of an add-form dialog: after dismissing it, it passes the fragment's
 * tag and the form views collected when the dialog was built to the callback.
 */
package ru.valvatro.namp.dialog;

import android.content.DialogInterface;

import java.util.List;

final class AddSaveListener implements DialogInterface.OnClickListener {

    final FormDialogFragment dialog;
    private final List views;

    AddSaveListener(FormDialogFragment dialog, List views) {
        this.dialog = dialog;
        this.views = views;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.dialog.listener.onConfirm(this.dialog.tag, views);
    }
}
