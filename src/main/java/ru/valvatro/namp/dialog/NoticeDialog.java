/*
 * Shows a one-button notice with a title and an HTML message, styled with the main activity's
 * typeface and text colour. showNotice stores the title and message in the fragment arguments,
 * onCreateDialog builds the alert from them, and onStart styles the built views and makes links in
 * the message clickable. Pressing OK reports the notice's tag to the listener.
 */
package ru.valvatro.namp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.TextView;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;
import ru.valvatro.namp.Strings;

public final class NoticeDialog extends DialogFragment {

    NoticeListener listener;
    String tag = null;
    private MainActivity activity;

    public void showNotice(NoticeListener listener, FragmentManager fm,
                           String title, String message, String tag) {

        this.tag = tag;
        this.listener = listener;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        setArguments(args);
        // Every notice uses the same fragment tag; the caller's tag only travels to the listener.
        show(fm, "notice_dialog");
    }

    @Override
    public void onAttach(Activity activity) {

        this.activity = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        AlertDialog.Builder builder;

        // On API level 10 the builder is wrapped in the app's dialog theme.
        if (Build.VERSION.SDK_INT == 10) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    getActivity(), R.style.dialogTheme));
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(title);
        // The message is parsed as HTML, so tags and entities in it are rendered rather than shown
        // as text.
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(Strings.okButtonText, new NoticeOkListener(this));

        return builder.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so the message and button views can be looked up after
        // it.
        super.onStart();
        ((TextView) this.getDialog().findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) this.getDialog().findViewById(android.R.id.message))
                .setTypeface(activity.typeface);

        // Text colour is skipped on API level 10, where the themed context is used instead.
        if (Build.VERSION.SDK_INT != 10) {
            ((TextView) this.getDialog().findViewById(android.R.id.message))
                    .setTextColor(activity.resources
                            .getColor(R.color.main_screen_text_color));
        }
        ((Button) this.getDialog().findViewById(android.R.id.button1))
                .setTypeface(activity.typeface);

        // The title view has no public id, so it is looked up by name in the android package.
        final int alertTitleId = this.getResources().getIdentifier(
                "alertTitle", "id", "android");
        final TextView alertTitle = (TextView)
                this.getDialog().findViewById(alertTitleId);
        alertTitle.setTypeface(activity.typeface);
    }

}
