package ru.valvatro.namp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;

/**
 * One fragment class serves three dialog kinds; the mode string set by the show methods picks
 * which builder branch onCreateDialog runs.
 */
public final class FormDialogFragment extends DialogFragment {

    private MainActivity mainActivity;

    public static String editTextTag = "EditText";
    public static String checkButtonTag = "CheckButton";
    public String tag = null;

    private String mode = null;
    private int layoutId;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private List viewIds;

    /**
     * Filled only by showEditDialog; in edit mode entry i seeds the view whose id is entry i of
     * viewIds.
     */
    List values;
    private final String addMode = "add";
    private final String editMode = "edit";
    private final String yesNoMode = "yesno";

    DialogCallback listener;
    Object[] extras;

    /**
     * Create an instance of the Dialog Fragment type Add.
     * This method also defines the<code>listener</code> value.
     *
     * @param fm           Dialog Fragment manager.
     * @param layoutId     Layout for the Dialog Fragment.
     * @param listener     Object implementing Dialog Fragment callbacks to your
     *                     activity.
     * @param tag          Tag for the Dialog Fragment.
     * @param title        Dialog Fragment box title.
     * @param positiveText Label for positive action button.
     * @param negativeText Label for negative action button.
     * @param viewIds      List for containing reference to views of each element
     *                     of the layout.
     */
    public void showAddDialog(FragmentManager fm, int layoutId,
                              DialogCallback listener, String tag, String title,
                              String positiveText, String negativeText, List viewIds) {
        this.layoutId = layoutId;
        this.listener = listener;
        this.viewIds = viewIds;
        this.title = title;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.tag = tag;

        mode = addMode;
        showWithTag(fm);
    }

    /**
     * Create an instance of the Dialog Fragment type edit.
     * This method also defines the<code>listener</code> value. The marker
     * parameter passed by extras is optional.
     *
     * @param fm           Dialog Fragment manager.
     * @param layoutId     Layout for the Dialog Fragment.
     * @param listener     Object implementing Dialog Fragment callbacks to your
     *                     Activity.
     * @param tag          Tag for the Dialog Fragment.
     * @param title        Dialog Fragment box title.
     * @param positiveText Label for positive action button.
     * @param negativeText Label for negative action button.
     * @param viewIds      List for containing reference to views of each element
     *                     of the layout.
     * @param values       List with the information for each element of the form.
     * @param extras       object parameter to pass any other information or marker
     *                     to be available in the listener call back .
     */
    public void showEditDialog(FragmentManager fm, int layoutId,
                               DialogCallback listener, String tag, String title,
                               String positiveText, String negativeText, List viewIds,
                               List values, Object... extras) {
        this.layoutId = layoutId;
        this.listener = listener;
        this.viewIds = viewIds;
        this.title = title;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.tag = tag;
        this.values = values;

        mode = editMode;
        this.extras = extras;
        showWithTag(fm);
    }

    /**
     * Create an instance of the Dialog Fragment type confirm yes or no.
     * This method also defines the<code>listener</code> value.
     *
     * @param fm           Dialog Fragment manager.
     * @param listener     Object implementing callbacks Dialog Fragment to your
     *                     Activity.
     * @param tag          Tag for the Dialog Fragment.
     * @param title        Dialog Fragment box title.
     * @param message      Dialog Fragment content message.
     * @param positiveText Label for positive action button.
     * @param negativeText Label for negative action button.
     */
    public void showYesNoDialog(FragmentManager fm, DialogCallback listener,
                                String tag, String title, String message, String positiveText,
                                String negativeText) {

        this.listener = listener;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.tag = tag;

        mode = yesNoMode;

        showWithTag(fm);
    }

    /**
     * The fragment tag is the same string later handed to the callback, so callers can tell
     * several dialogs apart by it.
     */
    private void showWithTag(FragmentManager fm) {
        show(fm, this.tag);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast fails if the host activity is not MainActivity; onStart reads its typeface and
        // resources.
        this.mainActivity = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system (as after a rotation), no show method ran: the form, its
        // listener and mode are gone, so the dialog is closed instead of built.
        if (mode == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = null;

        // Mode is set by one of the show methods; onCreate closes a fragment shown any other way.
        if (mode.equals(addMode)) {
            builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog
            // layout
            View layout;
            // On API level 10 exactly, the layout is inflated through a themed wrapper; every
            // other level uses the activity inflater.
            if (Build.VERSION.SDK_INT == 10) {
                layout = View.inflate(
                        new ContextThemeWrapper(getActivity(),
                                R.style.dialogTheme), layoutId, null);
            } else {
                layout = inflater.inflate(layoutId, null);
            }
            builder.setView(layout);
            builder.setTitle(title);
            List views = new ArrayList();
            // Views are collected in viewIds order, so the callback receives them in the same
            // order the caller listed the ids.
            for (int i = 0; i < viewIds.size(); i++) {
                View view = layout.findViewById((Integer) viewIds.get(i));
                views.add(view);
            }

            builder.setPositiveButton(positiveText, new AddSaveListener(this, views));

            builder.setNegativeButton(negativeText, new AddCancelListener(this, views));
        }
        if (mode.equals(editMode)) {
            builder = buildEditDialog();
        }
        if (mode.equals(yesNoMode)) {
            if (Build.VERSION.SDK_INT == 10) {
                builder = new AlertDialog.Builder(new ContextThemeWrapper(
                        getActivity(), R.style.dialogTheme));
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positiveText, new ConfirmYesListener(this));

            builder.setNegativeButton(negativeText, new ConfirmNoListener(this));
        }

        // If mode matches none of the three values, builder stays null and create throws.
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // On API level 10 the message text keeps its default color and typeface.
        if (Build.VERSION.SDK_INT != 10) {
            final TextView message = (TextView) this.getDialog().findViewById(
                    android.R.id.message);
            if (message != null) {
                message.setTypeface(this.mainActivity.typeface);
                message.setTextColor(mainActivity.resources
                        .getColor(R.color.main_screen_text_color));
            }
        }
        // button1, button2 and button3 are the positive, negative and neutral buttons; absent ones
        // return null and are skipped.
        final int[] buttons = {android.R.id.button1, android.R.id.button2,
                android.R.id.button3};
        for (int i = 0; i < buttons.length; i++) {
            final Button button = ((Button) this.getDialog().findViewById(
                    buttons[i]));
            if (button != null) {
                button.setTypeface(this.mainActivity.typeface);
                button.setTextColor(mainActivity.resources
                        .getColor(R.color.main_screen_text_color));
            }
        }

        // The title view is looked up by name in the platform package; if it is not found, the
        // setTypeface call below throws.
        final int alertTitleId = this.getResources().getIdentifier(
                "alertTitle", "id", "android");
        final TextView alertTitle = (TextView)
                this.getDialog().findViewById(alertTitleId);
        alertTitle.setTypeface(this.mainActivity.typeface);
    }

    /**
     * Builds the edit form: same layout as add mode, but each field is filled from values before
     * the buttons are attached.
     */
    private AlertDialog.Builder buildEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View layout;

        if (Build.VERSION.SDK_INT == 10) {

            layout = View.inflate(new ContextThemeWrapper(getActivity(),
                    R.style.dialogTheme), layoutId, null);

        } else {
            layout = inflater.inflate(layoutId, null);
        }
        builder.setView(layout);

        builder.setTitle(title);

        List views = new ArrayList();

        // values must be at least as long as viewIds; an EditText expects a String and a CheckBox
        // a Boolean at the same index, or the cast throws.
        for (int i = 0; i < viewIds.size(); i++) {
            View view = layout.findViewById((Integer) viewIds.get(i));
            if (view instanceof EditText) {
                ((EditText) view).setText((String) values.get(i));
            }
            if (view instanceof CheckBox) {
                ((CheckBox) view).setChecked((Boolean) values.get(i));
            }
            views.add(view);
        }

        builder.setPositiveButton(positiveText, new EditSaveListener(this, views));

        builder.setNegativeButton(negativeText, new EditCancelListener(this, views));

        return builder;
    }
}
