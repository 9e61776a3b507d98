/*
 * Drives the FTP management screen: a list header holds the FTP on/off toggle, an anonymous-access
 * toggle, the current port and buttons to add a user or change the port, and the stored FTP users
 * are listed below it. Button clicks and context-menu picks open FormDialogFragment forms tagged
 * with a callback name, and onConfirm routes each result by that name to settings or to
 * ftpController. Deleting a user or toggling anonymous access ends in reloadUsers, which refills
 * users and the adapter on the UI thread through UserLoadTask. onActivityCreated must run before
 * any handler, since it sets activity, usersList and the header widgets they use.
 */
package ru.valvatro.namp.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.dialog.DialogCallback;
import ru.valvatro.namp.dialog.FormDialogFragment;
import ru.valvatro.namp.dialog.NoticeDialog;
import ru.valvatro.namp.dialog.NoticeListener;
import ru.valvatro.namp.server.FtpController;

public final class FtpFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DialogCallback, NoticeListener {
    private Button addUserButton;
    /**
     * Set in onCreate and again in onActivityCreated; UserListAdapter and UserLoadTask read its
     * typeface and ftpController through this field.
     */
    MainActivity activity;
    private Button setPortButton;
    private ToggleButton anonymToggle;

    /**
     * Item id of the edit entry in the context menu; onCreateContextMenu adds it and
     * onContextItemSelected matches on it.
     */
    private final int editMenuId = 0;
    private TextView portText;

    /**
     * User maps from userStore.listUsers, replaced by UserLoadTask on each reload; index i matches
     * adapter row i, which onContextItemSelected relies on.
     */
    List users;

    ListView usersList;

    /**
     * Item id of the delete entry, shared by onCreateContextMenu and onContextItemSelected.
     */
    private final int deleteMenuId = 1;

    private ToggleButton ftpToggle;

    /**
     * Rebuilds the user list on the UI thread, so it may be called from any thread; each call
     * replaces the adapter and re-reads the users from userStore.
     */
    public final void reloadUsers() {
        activity.runOnUiThread(new UserLoadTask(this));
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();
        // The list is looked up among the activity's views, so the layout inflated in onCreateView
        // must already be attached.
        usersList = (ListView) getActivity().findViewById(
                R.id.usersManagerList);

        LayoutInflater inflater = LayoutInflater.from(MainActivity.appContext);
        final View header = inflater.inflate(
                R.layout.ftp_user_manager_list_header, null);

        // The four header labels get the activity typeface.
        final int[] ids = new int[]{R.id.tv2, R.id.tv3, R.id.tv4,
                R.id.tv5};
        for (final int id : ids) {
            final TextView txt = (TextView) header.findViewById(id);
            txt.setTypeface(activity.typeface);
        }

        ftpToggle = (ToggleButton) header.findViewById(R.id.enableFTP);
        ftpToggle.setOnCheckedChangeListener(this);
        // The listener is set before setChecked, so if the saved state differs from the toggle's
        // starting state, onCheckedChanged runs right here: it starts or stops the service and
        // writes the same value back to settings.
        ftpToggle.setChecked(MainActivity.settings.isFtpEnabled());
        activity.applyTypeface(ftpToggle);

        anonymToggle = (ToggleButton) header.findViewById(R.id.enableAnonym);
        // A click listener rather than a checked-change listener, so the setChecked calls here and
        // in onContextItemSelected only sync the display and never create or delete the anonymous
        // account.
        anonymToggle.setOnClickListener(this);
        anonymToggle.setChecked(activity.ftpController.hasAnonymousAccount());
        activity.applyTypeface(anonymToggle);

        addUserButton = (Button) header.findViewById(R.id.addUserBtn);
        addUserButton.setOnClickListener(this);
        activity.applyTypeface(addUserButton);

        portText = (TextView) header.findViewById(R.id.port);
        portText.setText(MainActivity.settings.getFtpPort());

        setPortButton = (Button) header.findViewById(R.id.setPortBtn);
        setPortButton.setOnClickListener(this);
        activity.applyTypeface(setPortButton);

        // The header is not selectable, and it is added before reloadUsers installs an adapter; it
        // takes list position 0, hence the offset in onContextItemSelected.
        usersList.addHeaderView(header, null, false);

        reloadUsers();
    }

    @Override
    public final void onCancel(final String callbackName) {

    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView,
                                       final boolean isChecked) {
        // Only the FTP toggle is wired to this listener; turning it on restarts the service only
        // when it is not already running, and the new state is saved in either case.
        if (buttonView == ftpToggle) {
            if (isChecked) {
                if (!activity.ftpController.isRunning()) {
                    activity.ftpController.restartIfEnabled();
                }
            } else {
                FtpController.stopFtpService();

            }
            MainActivity.settings.setFtpEnabled(isChecked);
        }
    }

    @Override
    public final void onClick(final View buttonView) {
        if (buttonView == addUserButton) {
            final FormDialogFragment dialog = new FormDialogFragment();
            final List fields = new ArrayList();
            // onConfirm reads the returned views by position: 0 username, 1 password, 2 home dir,
            // 3 the modify checkbox. This order must stay in step with it.
            fields.add(R.id.ftpUsersManagerUsername);
            fields.add(R.id.ftpUsersManagerPassword);
            fields.add(R.id.ftpUsersManagerHomeDir);
            fields.add(R.id.ftpUsersManagerIsModifyAllow);

            // add_user_dialog is the callback name onConfirm dispatches on.
            dialog.showAddDialog(getFragmentManager(),
                    R.layout.users_manager_dialog, this, "add_user_dialog",
                    Strings.addUserTitle, Strings.addUserConfirm, Strings.addUserCancel, fields);
        }

        if (buttonView == setPortButton) {
            final FormDialogFragment dialog = new FormDialogFragment();
            final List fields = new ArrayList();
            fields.add(R.id.port);

            final List values = new ArrayList();
            // Prefills the port field with the saved port.
            values.add(MainActivity.settings.getFtpPort());

            dialog.showEditDialog(getFragmentManager(),
                    R.layout.set_port_dialog, this, "set_port_dialog",
                    Strings.setPortTitle, Strings.setPortConfirm, Strings.setPortCancel, fields, values);
        }

        if (buttonView == anonymToggle) {
            // The toggle has already flipped when the click arrives, so isChecked is the new
            // state: checked creates the anonymous account, unchecked deletes it.
            final ToggleButton b = (ToggleButton) buttonView;
            if (b.isChecked()) {
                activity.ftpController.createAnonymousAccount();
            } else {
                activity.ftpController.deleteAnonymousAccount();
            }
            reloadUsers();
        }
    }

    @Override
    public final boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // List positions include the header view
        final Map user = (Map) users.get(info.position
                - usersList.getHeaderViewsCount());

        if (item.getItemId() == deleteMenuId) {
            // Deletes by username. hasAnonymousAccount is then re-read so the toggle matches the
            // store, for instance when the removed row was the anonymous account.
            activity.ftpController.userStore.deleteUser((String) user.get("username"));
            reloadUsers();
            anonymToggle.setChecked(activity.ftpController
                    .hasAnonymousAccount());
        } else if (item.getItemId() == editMenuId) {
            final FormDialogFragment dialog = new FormDialogFragment();
            final List fields = new ArrayList();
            fields.add(R.id.ftpUsersManagerUsername);
            fields.add(R.id.ftpUsersManagerPassword);
            fields.add(R.id.ftpUsersManagerHomeDir);
            fields.add(R.id.ftpUsersManagerIsModifyAllow);

            final List values = new ArrayList();
            values.add(user.get("username"));
            values.add(user.get("password"));
            values.add(user.get("docDir"));
            // can_modify is stored as a Long; 1 becomes a checked box, any other value an
            // unchecked one.
            values.add(((Long) user.get("can_modify")) == 1);

            // edit_user_dialog routes the result to the edit branch of onConfirm, which reads the
            // prefilled values back from a List in values[0].
            dialog.showEditDialog(getFragmentManager(),
                    R.layout.users_manager_dialog, this, "edit_user_dialog",
                    Strings.editUser, Strings.editUserConfirm, Strings.editUserCancel, fields, values);
        } else {
            // Items with other ids go to the default handling.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public final void onConfirm(final String callbackName, final List fields,
                                final Object... values) {
        if (callbackName.equals("set_port_dialog")) {
            // Scans the returned views for the EditText holding the port.
            for (int i = 0; i < fields.size(); i++) {
                final View v = (View) fields.get(i);

                if (v instanceof EditText) {
                    final String port = ((EditText) v).getText()
                            .toString();
                    int portInt = 0;
                    try {
                        // Non-numeric or too-long text, such as 80a or 99999999999, fails here;
                        // the notice is shown and nothing is saved.
                        portInt = Integer.parseInt(port);
                    } catch (final Exception e) {
                        new NoticeDialog().showNotice(this,
                                activity.getSupportFragmentManager(),
                                Strings.errorTitle, Strings.invalidPortMessage, "default");
                        return;
                    }

                    // Only ports strictly between 1024 and 65535 are accepted
                    if (portInt <= 1024 || portInt >= 65535) {
                        // For example, 1024 and 65535 are rejected here, while 1025 and 65534
                        // pass.
                        new NoticeDialog().showNotice(this,
                                activity.getSupportFragmentManager(),
                                Strings.errorTitle, Strings.invalidPortMessage, "default");
                        return;
                    }

                    // The port is saved as the entered text, and portText is then refreshed from
                    // settings.
                    MainActivity.settings.setFtpPort(port);
                    reloadUsers();
                    portText.setText(MainActivity.settings.getFtpPort());
                }
            }
        }

        if (callbackName.equals("add_user_dialog")) {
            final EditText username = (EditText) fields.get(0);
            final EditText password = (EditText) fields.get(1);
            final EditText homeDir = (EditText) fields.get(2);
            final CheckBox canModify = (CheckBox) fields.get(3);
            final MainActivity mainActivity = (MainActivity) getActivity();
            // Creates the account from the text of the three fields and the checkbox state.
            mainActivity.ftpController.addFtpAccount(username.getText().toString(),
                    password.getText().toString(), homeDir.getText()
                            .toString(), canModify.isChecked());
        }

        if (callbackName.equals("edit_user_dialog")) {
            final EditText username = (EditText) fields.get(0);
            final EditText password = (EditText) fields.get(1);
            final EditText homeDir = (EditText) fields.get(2);
            final CheckBox canModify = (CheckBox) fields.get(3);
            // Without the List of prefilled values in values[0], the edit is ignored.
            if (values[0] instanceof List) {
                final List oldValues = (List) values[0];
                final MainActivity mainActivity = (MainActivity) getActivity();
                // This addFtpAccount overload takes the username from before the edit first, then
                // the new username, password, home dir and modify flag.
                mainActivity.ftpController.addFtpAccount((String) oldValues.get(0),
                        username.getText().toString(), password.getText()
                                .toString(), homeDir.getText().toString(),
                        canModify.isChecked());
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes; onActivityCreated
        // sets activity again when the activity is recreated.
        setRetainInstance(true);
        activity = (MainActivity) getActivity();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final View v,
                                          final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Edit is listed first (order 0) and delete second (order 1).
        menu.add(0, editMenuId, 0, Strings.editUser);
        menu.add(0, deleteMenuId, 1, Strings.deleteUser);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates without attaching; the widgets are looked up later in onActivityCreated.
        return inflater.inflate(R.layout.ftp_fragment, container, false);
    }

    @Override
    public final void onNoticeClosed(final String tag) {
    }
}
