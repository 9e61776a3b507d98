package ru.valvatro.namp.dialog;

import java.util.List;

/**
 * Receives button presses from FormDialogFragment; the tag tells the caller which dialog fired.
 */
public interface DialogCallback {

    /**
     * Interface method that fire when the user taps on the positive action
     * button.
     *
     * @param tag   Tag of the Dialog Fragment.
     * @param views List of the views for each element of the layout.
     * @param o     Additional data passed with the event, such as the form
     *              values and extras.
     */
    public void onConfirm(String tag, List views, Object... o);

    /**
     * Interface method that fire when the user taps on the negative action
     * button.
     *
     * @param tag Tag of the Dialog Fragment.
     */
    public void onCancel(String tag);
}
