/*
 * Button listener that only dismisses the dialog it is attached to; the stored settings fragment
 * is never read by onClick.
 */
package ru.valvatro.namp.screens;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener
{

    final SettingsFragment owner;

     DismissDialogListener(final SettingsFragment settingsFragment){

        owner = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {

        dialogInterface.dismiss();
    }
}
