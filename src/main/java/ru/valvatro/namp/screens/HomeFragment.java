/*
 * Shows the home screen: the server status text, a license panel with a purchase button for
 * unactivated installs, and handling of an entered serial key. Once the activity exists,
 * onActivityCreated binds the views and, unless AssetInstallTask is still running, calls
 * refreshStatus. refreshStatus posts HomeStatusUpdater to the UI thread to fill those views.
 * onConfirm takes the serial from an enter_serial_dialog form, saves it and starts
 * SerialCheckTask.
 */
package ru.valvatro.namp.screens;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.valvatro.namp.AssetInstallTask;
import ru.valvatro.namp.BillingWrapper;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.activation.SerialCheckTask;
import ru.valvatro.namp.dialog.DialogCallback;

public final class HomeFragment extends Fragment implements View.OnClickListener,
        DialogCallback {
    private Button buyButton;
    MainActivity activity;
    LinearLayout licenseLayout;
    TextView unregisteredText;
    TextView homeText;

    /**
     * Wraps the whole string in one bold span; HomeStatusUpdater uses it for the FTP port.
     */
    public static SpannableString bold(final String src) {
        final SpannableString span = new SpannableString(src);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), 0);
        return span;
    }

    public final void refreshStatus() {
        // Does nothing until onActivityCreated has set activity. Otherwise the text is rebuilt on
        // the UI thread, so callers on any thread can use it.
        if (activity != null) {
            activity.runOnUiThread(new HomeStatusUpdater(this));
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity) getActivity();
        homeText = (TextView) getActivity()
                .findViewById(R.id.homeScreenTextView);

        unregisteredText = (TextView) getActivity().findViewById(
                R.id.homeScreenUnregisteredTV);

        buyButton = (Button) getActivity().findViewById(R.id.buyOnGooglePlayBtn);
        buyButton.setOnClickListener(this);
        buyButton.setTypeface(activity.typeface);

        licenseLayout = (LinearLayout) getActivity().findViewById(
                R.id.homeScreenLicenseLayout);

        // While AssetInstallTask runs, the status is not drawn here and stays empty until
        // refreshStatus is called again.
        if (!AssetInstallTask.isRunning()) {
            refreshStatus();
        }
    }

    @Override
    public final void onCancel(final String callbackName) {

    }

    @Override
    public final void onClick(final View buttonView) {
        if (buttonView == buyButton) {
            BillingWrapper.purchase();
        }
    }

    @Override
    public final void onConfirm(final String callbackName, final List fields,
                                final Object... values) {
        if (callbackName.equals("enter_serial_dialog")) {
            final String serial = ((EditText) fields.get(0)).getText()
                    .toString();
            // An empty serial gets a notice instead; any other text is saved to settings before
            // SerialCheckTask is started with it.
            if (!serial.equals("")) {
                MainActivity.settings.setSerialKey(serial);
                new SerialCheckTask(activity, serial).start();
            } else {
                activity.postNotice(Strings.emptySerialMessage);
            }
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public final void onSaveInstanceState(final Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
    }
}
