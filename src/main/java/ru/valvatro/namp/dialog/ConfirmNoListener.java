/*
 * Handles the negative button of a yes/no confirmation dialog by dismissing it and reporting
 * cancellation under the fragment's tag.
 */
package ru.valvatro.namp.dialog;

import android.content.DialogInterface;

final class ConfirmNoListener implements DialogInterface.OnClickListener {

    final FormDialogFragment dialog;

    ConfirmNoListener(FormDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        dialog.dismiss();
        this.dialog.listener.onCancel(this.dialog.tag);
    }
}
