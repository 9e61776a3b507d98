/*
 * Handles the negative button of an edit-form dialog: it dismisses the dialog and reports
 * cancellation to the fragment's callback under its tag.
 */
package ru.valvatro.namp.dialog;

import android.content.DialogInterface;

import java.util.List;

final class EditCancelListener implements DialogInterface.OnClickListener {

    final FormDialogFragment dialog;
    private final List views;

    EditCancelListener(FormDialogFragment dialog, List views) {
        this.dialog = dialog;
        this.views = views;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.dialog.listener.onCancel(this.dialog.tag);
    }

}
