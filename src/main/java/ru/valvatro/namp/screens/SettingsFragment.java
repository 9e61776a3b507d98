/*
 * Hosts the settings list and carries out the actions it offers. On activity creation it adds a
 * fixed, unselectable header to the list and runs a SettingsPopulator on the UI thread, which
 * builds the adapter from the current settings. Rows and their checkboxes are tagged with caption
 * strings. Checkbox changes arrive in onCheckedChanged and row clicks in onItemClick; both
 * dispatch by comparing the tag with caption constants. Actions that need confirmation open
 * dialogs identified by a string tag, and onConfirm or onCancel later branch on that tag, for
 * instance to copy the bundled configuration files with or without overwriting.
 */
package ru.valvatro.namp.screens;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.valvatro.namp.AppPaths;
import ru.valvatro.namp.AssetInstallTask;
import ru.valvatro.namp.BillingWrapper;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.activation.SerialCheckTask;
import ru.valvatro.namp.storage.DeviceIds;
import ru.valvatro.namp.dialog.DialogCallback;
import ru.valvatro.namp.dialog.FormDialogFragment;
import ru.valvatro.namp.dialog.NoticeDialog;
import ru.valvatro.namp.dialog.NoticeListener;
import ru.valvatro.namp.server.MySqlServer;
import ru.valvatro.namp.server.NetworkInterfaces;
import ru.valvatro.namp.server.PhpCgiServer;
import ru.valvatro.namp.server.ProcessManager;

public final class SettingsFragment extends Fragment
        implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, DialogCallback, NoticeListener {

    /**
     * Set in onCreate and again in onActivityCreated. Because the instance is retained, the second
     * assignment points it at a recreated activity.
     */
    MainActivity activity;

    /**
     * Created by SettingsPopulator on each load, replacing any earlier adapter.
     */
    SettingsAdapter adapter;

    ListView listView;

    /**
     * Row type codes stored under typeKey. SettingsAdapter compares them with intValue, so the map
     * values must stay Integers.
     */
    final int checkBoxType = 1;
    final int textOnlyType = 2;
    final int secondHeaderType = 101;
    /**
     * Integer map keys shared by SettingsPopulator, which writes the entries, and SettingsAdapter,
     * which reads them.
     */
    final int captionKey = 2;
    final int typeKey = 3;
    final int valueKey = 4;
    final int hintKey = 5;
    /**
     * Caption strings that also serve as identifiers: they are the row and checkbox tags, so each
     * must differ from the others for dispatch to pick a single action.
     */
    final String keyHideTrayIcon = Strings.hideTrayIconCaption;
    final String keyAutoStart = Strings.autoStartCaption;
    final String keyStartMinimized = Strings.startMinimizedCaption;
    final String keyReplaceIni = Strings.replaceIniCaption;
    final String keyAllowRoot = Strings.allowRootCaption;
    final String keyWifiLock = Strings.wifiLockCaption;
    final String keyReinstall = Strings.reinstallCaption;
    final String keyDeviceId = Strings.deviceIdCaption;
    final String keyBilling = Strings.billingCaption;
    final String keySectionHeader = Strings.sectionHeaderCaption;

    /**
     * Copies three configuration files from their source paths to their destination paths,
     * creating the ini directory and each service's data directory first. With overwrite false, an
     * existing destination is left as it is; with overwrite true, each destination is deleted and
     * copied again. Returns true only when all three sources exist and no IOException is thrown.
     * On an exception it posts a notice and returns false.
     */
    private boolean copyIniFiles(boolean overwrite)
    {
        boolean result = false;

        File myIniSrc = new File(MySqlServer.CONF_INI_PATH);
        File httpdIniSrc = new File(NetworkInterfaces.confFile);
        File phpIniSrc = new File(PhpCgiServer.confIniPath);

        // If any source file is missing, nothing is copied and false is returned without a notice;
        // each caller decides what to post.
        if(myIniSrc.exists() && httpdIniSrc.exists() && phpIniSrc.exists())
            {
                try
                {
                    File myIniDest = new File(MySqlServer.MY_INI_PATH);
                    File httpdIniDest = new File(NetworkInterfaces.nginxConf);
                    File phpIniDest = new File(PhpCgiServer.sdIniPath);

                    File iniDir = new File(AppPaths.iniDir);
                    iniDir.mkdirs();

                    // Each file is handled on its own, so with overwrite false a run can copy one
                    // file and skip the others that already exist.
                    if ((!myIniDest.exists()) || (overwrite))
                    {
                        if (overwrite) myIniDest.delete();

                        // Also makes sure the MySQL temp directory exists before its config is
                        // written.
                        File tempDir = new File(MySqlServer.MYSQL_TEMP_DIR);
                        tempDir.mkdirs();
                        myIniDest.createNewFile();
                        BufferedInputStream in = new BufferedInputStream(new FileInputStream(myIniSrc));
                        FileOutputStream out = new FileOutputStream(myIniDest);
                        AssetInstallTask.copyStream(in, out);
                    }
                    if ((!httpdIniDest.exists()) || (overwrite))
                    {
                        if (overwrite) httpdIniDest.delete();
                        File logDir = new File(NetworkInterfaces.nginxDataDir);
                        logDir.mkdirs();
                        httpdIniDest.createNewFile();
                        BufferedInputStream in = new BufferedInputStream(new FileInputStream(httpdIniSrc));
                        FileOutputStream out = new FileOutputStream(httpdIniDest);
                        AssetInstallTask.copyStream(in, out);
                    }
                    if ((!phpIniDest.exists()) || (overwrite))
                    {
                        if (overwrite) phpIniDest.delete();
                        File logDir = new File(PhpCgiServer.phpDataDir);
                        logDir.mkdirs();
                        phpIniDest.createNewFile();
                        BufferedInputStream in = new BufferedInputStream(new FileInputStream(phpIniSrc));
                        FileOutputStream out = new FileOutputStream(phpIniDest);
                        AssetInstallTask.copyStream(in, out);

                    }
                    // Reached only if every copy that was needed finished without throwing; copies
                    // skipped because the destination already exists still count as success.
                    result = true;
                }
                catch (FileNotFoundException e)
                {
                    // FileNotFoundException is a subclass of IOException and must be caught first;
                    // this gives an unopenable file its own notice.
                    activity.postNotice(Strings.iniFileNotFound);
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    activity.postNotice(Strings.iniCopyError);
                    e.printStackTrace();
                }
            }
        return result;
    }

    /**
     * May be called from any thread: runOnUiThread runs the populator at once when already on the
     * UI thread and posts it otherwise.
     */
    public final void loadSettingsList() {

        listView = (ListView) activity.findViewById(R.id.settingsList);
        activity.runOnUiThread(new SettingsPopulator(this));
    }

    @Override
    public final void onCancel(String dialogTag) {
       // onCheckedChanged has already saved the external-ini setting as on, so cancelling still
       // copies the files, but without overwriting existing ones.
       if (dialogTag.equals("replace_ini_dialog"))
       {
            if(copyIniFiles(false))
                activity.postNotice(Strings.iniCopied);
           else activity.postNotice(Strings.iniKeepFailed);
       }
    }

    @Override
    public final void onConfirm(String dialogTag, List views, Object... args) {

        // views holds the dialog's input views in the order of the ids passed to showEditDialog,
        // so index 0 is the serial field.
        if (dialogTag.equals("enter_serial_dialog")) {

            String serial = ((EditText)(views.get(0))).getText().toString();

            // An empty serial is rejected with a notice and not saved; any other value is stored
            // before the check task starts.
            if (!serial.equals("")){
                MainActivity.settings.setSerialKey(serial);
                new SerialCheckTask(activity, serial).start();
            }
            else{
                activity.postNotice(Strings.emptySerial);
            }
        }
        // Each tag has its own if, so exactly one branch matches a given dialog tag.
        if (dialogTag.equals("reinstall_dialog")){

            // Switches to the home screen, selects the first navigation item and shows progress
            // before the install task starts.
            activity.showHomeFragment();
            activity.getSupportActionBar().setSelectedNavigationItem(0);
            activity.setProgressVisible(true);
            // An empty Void array means the task gets no parameters.
            new AssetInstallTask(activity).execute(new Void[0]);

        }
        if (dialogTag.equals("replace_ini_dialog")){

           // Confirming overwrites the existing files. On a false result, the only notice is the
           // one copyIniFiles posts from an exception handler.
           if(copyIniFiles(true))
                activity.postNotice(Strings.iniCopied);

        }
    }

    /**
     * Notices need no follow-up here, so closing one does nothing.
     */
    @Override
    public final void onNoticeClosed(String dialogTag) {
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after the activity's views exist, so the list can be found here and not in
        // onCreateView.
        activity = (MainActivity)getActivity();
        listView = (ListView)activity.findViewById(R.id.settingsList);
        final View headerView = LayoutInflater.from(MainActivity.appContext).inflate(R.layout.settings_list_header, null);
        // The header is added before loadSettingsList sets the adapter, which older ListView
        // versions require. Passing false for isSelectable keeps the header from being clicked.
        listView.addHeaderView(headerView, null, false);
        loadSettingsList();
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)  {

        // Each branch compares the checkbox tag, set by SettingsAdapter to the row caption,
        // against one caption key.
        if(button.getTag().equals(keyHideTrayIcon)){
            // Saves the choice, then cancels or shows the notification right away to match it.
            MainActivity.settings.setHideTrayIcon(isChecked);
            if(isChecked)
                activity.cancelNotification();
            else activity.showNotification();
        }

        if(button.getTag().equals(keyAutoStart)){
            MainActivity.settings.setAutoStartEnabled(isChecked);
        }

        if(button.getTag().equals(keyStartMinimized)){
            MainActivity.settings.setStartMinimized(isChecked);
        }
        if(button.getTag().equals(keyReplaceIni)){

            // Files are copied only when the box turns on while the setting is still off. If any
            // destination already exists, a yes/no dialog asks whether to replace it; the answer
            // goes to onConfirm (overwrite) or onCancel (keep). Otherwise the files are copied
            // without overwriting and a success or failure notice is posted.
            if(isChecked && !MainActivity.settings.isExternalIni()){
               File myIni = new File(MySqlServer.MY_INI_PATH);
               File httpdIni = new File(NetworkInterfaces.nginxConf);
               File phpIni = new File(PhpCgiServer.sdIniPath);

                if (myIni.exists() || httpdIni.exists() || phpIni.exists() ){
                    FormDialogFragment dialog = new FormDialogFragment();
                    dialog.showYesNoDialog(getFragmentManager(), this, "replace_ini_dialog", Strings.replaceIniTitle,
                            String.format(Strings.replaceIniMessage, AppPaths.iniDir),
                            Strings.dialogPositive, Strings.dialogNegative);
                }else if(copyIniFiles(false))
                            activity.postNotice(Strings.iniCopied);
                        else activity.postNotice(Strings.iniCopyFailed);
            }
            // Saved immediately, before any dialog answer, so the setting is on even if a later
            // copy fails.
            MainActivity.settings.setExternalIni(isChecked);
        }
        if(button.getTag().equals(keyAllowRoot)){

            // When root is not granted, the box is reverted. That setChecked(false) fires this
            // listener again, but it then falls into neither branch because the stored setting is
            // still false.
            if(isChecked && !MainActivity.settings.isAllowRoot()){
                // When root is not available, this false result also becomes the new box state,
                // turning the box back off.
                boolean rootGranted = ProcessManager.isRootAvailable();
                if(!rootGranted){
                    final NoticeDialog dialog = new NoticeDialog();
                    dialog.showNotice(this, getFragmentManager(), Strings.noticeTitle, Strings.rootEnableFailed, "default");
                    button.setChecked(rootGranted);
                    return;
                }else {
                    MainActivity.settings.setAllowRoot(isChecked);
                    return;
                }

            }
            else if(!isChecked && MainActivity.settings.isAllowRoot()){
                         NetworkInterfaces.giveUpRoot();
                         if(NetworkInterfaces.privilegedPortInUse){
                                final NoticeDialog dialog = new NoticeDialog();
                                dialog.showNotice(this, getFragmentManager(), Strings.noticeTitle, Strings.rootDisableNotice, "default");
                            }
                    MainActivity.settings.setAllowRoot(isChecked);
                }
        }
        if(button.getTag().equals(keyWifiLock)){
            MainActivity.settings.setWifiLock(isChecked);
            // Both acquire and release check isHeld first, so repeated toggles neither acquire
            // twice nor release a lock that is not held; with a null lock only the setting is
            // saved.
            if(isChecked){
                if(activity.wifiLock != null)
                    if(!activity.wifiLock.isHeld())
                        activity.wifiLock.acquire();
            }
            else if(activity.wifiLock != null){
                if(activity.wifiLock.isHeld()){
                    activity.wifiLock.release();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so onActivityCreated sets the activity reference
        // again for a recreated activity.
        setRetainInstance(true);

        activity = (MainActivity)getActivity();
        // Registers this fragment with the activity under the settingsFragment field.
        activity.settingsFragment = this;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root element's layout params are not applied here.
        View v = inflater.inflate(R.layout.settings_fragment, null);
        return v;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {

         // Clicking anywhere on a checkbox row toggles its box, which fires onCheckedChanged
         // exactly as tapping the box does.
         final CheckBox c = (CheckBox)view.findViewById(R.id.settingsCheckBox);
         if (c != null){
             if(c.isChecked())
                 c.setChecked(false);
             else c.setChecked(true);
        }

        // Row clicks are dispatched on the row tag. ListView positions include the header, so
        // position is not used.
        if(view.getTag().equals(Strings.purchaseCaption)){
           SerialCheckTask.openPurchasePage(getActivity());
        }
         if(view.getTag().equals(Strings.enterSerialCaption)){

            final FormDialogFragment dialog = new FormDialogFragment();
            // viewIds and values are parallel lists: the serial field's id is paired with the
            // stored serial, which pre-fills the field.
            List viewIds = new ArrayList();
            viewIds.add(R.id.serial);
            List values = new ArrayList();
            values.add(MainActivity.settings.getSerialKey());

                     dialog.showEditDialog(getFragmentManager(), R.layout.enter_serial_dialog, this, "enter_serial_dialog", Strings.serialDialogTitle, Strings.serialDialogMessage,
                             Strings.serialDialogButton, viewIds,
                             values);
        }
        if(view.getTag().equals(keyReinstall)){
            FormDialogFragment dialog = new FormDialogFragment();
            dialog.showYesNoDialog(this.getFragmentManager(), this, "reinstall_dialog", Strings.noticeTitle, Strings.reinstallMessage, Strings.dialogPositive, Strings.dialogNegative);
        }

        if(view.getTag().equals(Strings.aboutNampCaption)){

            final NoticeDialog dialog = new NoticeDialog();
            dialog.showNotice(this, getFragmentManager(), Strings.aboutNampCaption, Strings.aboutNampText, "about_namp");

        }
        if (view.getTag().equals(keyDeviceId)){

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    View dialogView;
                    // On API level 10 the dialog layout is inflated through a wrapper that applies
                    // the app's dialog theme; other versions use the activity's inflater.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {

                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.dialogTheme);

                        dialogView = View.inflate(contextThemeWrapper, R.layout.deviceid_dialog, null);
                    }
                    else{
                        dialogView = inflater.inflate(R.layout.deviceid_dialog, null);
                    }

                    EditText text = (EditText)dialogView.findViewById(R.id.deviceID);
                    // Fills the field with the id that DeviceIds returns for the application
                    // context.
                    text.setText(DeviceIds.getDeviceId(MainActivity.appContext));

                    dialogBuilder.setView(dialogView);
                    dialogBuilder.setTitle(Strings.deviceIdCaption);
                    // The OK button only dismisses the dialog.
                    dialogBuilder.setPositiveButton(Strings.okButton, new DismissDialogListener(this));
                    AlertDialog alertDialog = dialogBuilder.create();
			    	alertDialog.show();
        }

        if(view.getTag().equals(Strings.aboutDialogCaption)){
            activity.showAboutDialog();
        }

        // SettingsPopulator lists this row only when the app is not activated at load time.
        if(view.getTag().equals(keyBilling)){

            BillingWrapper.purchase();
        }


    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // Only the superclass state is saved; setRetainInstance keeps this instance's fields
        // across configuration changes.
        super.onSaveInstanceState(outState);
    }
}
