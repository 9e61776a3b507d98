/*
 * Handles the positive button of a yes/no confirmation dialog: it dismisses the dialog and
 * confirms with the tag, no views and two null extra values.
 */
package ru.valvatro.namp.dialog;

import android.content.DialogInterface;

final class ConfirmYesListener implements DialogInterface.OnClickListener {

    final FormDialogFragment dialog;

    ConfirmYesListener(FormDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.dialog.listener.onConfirm(this.dialog.tag, null, null, null);
    }
}
