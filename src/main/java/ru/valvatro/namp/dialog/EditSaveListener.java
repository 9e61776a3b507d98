/*
 * Handles the positive button of an edit-form dialog: after dismissing it, it gives the callback
 * the tag and the form views, with the prefilled values list and the extras array as the two extra
 * arguments.
 */
package ru.valvatro.namp.dialog;

import android.content.DialogInterface;

import java.util.List;

final class EditSaveListener implements DialogInterface.OnClickListener {

    final FormDialogFragment dialog;
    private final List views;

    EditSaveListener(FormDialogFragment dialog, List views) {
        this.dialog = dialog;
        this.views = views;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        dialog.dismiss();
        this.dialog.listener.onConfirm(this.dialog.tag, views, this.dialog.values,
                this.dialog.extras);

    }
}
