/*
 * Handles the negative button of an add-form dialog: it closes the dialog and reports cancellation
 * to the fragment's callback under the fragment's tag.
 */
package ru.valvatro.namp.dialog;

import android.content.DialogInterface;

import java.util.List;

final class AddCancelListener implements DialogInterface.OnClickListener {

    final FormDialogFragment dialog;
    private final List views;

    AddCancelListener(FormDialogFragment dialog, List views) {
        this.dialog = dialog;
        this.views = views;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.dialog.listener.onCancel(this.dialog.tag);
    }
}
