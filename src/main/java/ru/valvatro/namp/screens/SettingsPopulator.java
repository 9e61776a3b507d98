/*
 * Builds a new settings adapter and attaches it to the fragment's list on the UI thread. Each row
 * is a fresh map holding a type, a caption, a hint and a value. Checkbox rows take their value
 * from the current settings, while text rows and the header store null for it. The order of the
 * add calls is the display order: six checkbox rows, three text rows, a section header, then the
 * rows that follow it. The purchase and serial-entry rows appear only when the app is not
 * activated.
 */
package ru.valvatro.namp.screens;

import java.util.HashMap;
import java.util.Map;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.activation.SerialCheckTask;

final class SettingsPopulator implements Runnable
{

    /**
     * Fragment whose list view, adapter field, key constants and activity this runnable reads and
     * writes.
     */
    final SettingsFragment owner;

    SettingsPopulator(final SettingsFragment settingsFragment)
    {
        owner = settingsFragment;
    }

    // Item map keys and row types are the constants in SettingsFragment.
    @Override
    public final void run(){

            // Does nothing when the list view is missing, leaving any previous adapter in place. A
            // fresh adapter is built on each run, so calling again replaces the rows instead of
            // appending to them.
            if(owner.listView != null) {
                owner.adapter = new SettingsAdapter(owner, MainActivity.appContext);
                // The fragment handles row clicks and dispatches on row tags, so the extra header
                // row in front of these items does not matter.
                owner.listView.setOnItemClickListener(owner);
                {
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.checkBoxType);
                    m.put(owner.captionKey, owner.keyHideTrayIcon);
                    // A null hint makes the adapter hide the hint line. The value is the boxed
                    // boolean that the adapter later casts to Boolean.
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, MainActivity.settings.isHideTrayIcon());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.checkBoxType);
                    m.put(owner.captionKey, owner.keyAutoStart);
                    // A non-null hint shows as a second line under the caption.
                    m.put(owner.hintKey, Strings.autoStartHint);
                    m.put(owner.valueKey, MainActivity.settings.isAutoStartEnabled());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.checkBoxType);
                    m.put(owner.captionKey, owner.keyStartMinimized);
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, MainActivity.settings.isStartMinimized());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.checkBoxType);
                    m.put(owner.captionKey, owner.keyReplaceIni);
                    m.put(owner.hintKey, Strings.replaceIniHint);
                    // Reflects the saved setting, which onCheckedChanged switches on before any
                    // copy dialog is answered.
                    m.put(owner.valueKey, MainActivity.settings.isExternalIni());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.checkBoxType);
                    m.put(owner.captionKey, owner.keyAllowRoot);
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, MainActivity.settings.isAllowRoot());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.checkBoxType);
                    m.put(owner.captionKey, owner.keyWifiLock);
                    m.put(owner.hintKey, Strings.wifiLockHint);
                    m.put(owner.valueKey, MainActivity.settings.isWifiLock());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    // Text-only rows store a null value because the adapter never reads the value
                    // for that type.
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.textOnlyType);
                    m.put(owner.captionKey, owner.keyReinstall);
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.textOnlyType);
                    // This row and the next use captions taken directly from Strings, which
                    // onItemClick matches against the same constants.
                    m.put(owner.captionKey, Strings.aboutDialogCaption);
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.textOnlyType);
                    m.put(owner.captionKey, Strings.aboutNampCaption);
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    // The header type makes the adapter record this row's position as disabled
                    // once it is drawn.
                    m.put(owner.typeKey, owner.secondHeaderType);
                    m.put(owner.captionKey, owner.keySectionHeader);
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                // Activation is checked separately before each of these two rows, and each row is
                // added only when the check returns false.
                if(!SerialCheckTask.isActivated(owner.activity)){
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.textOnlyType);
                    m.put(owner.captionKey, owner.keyBilling);
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                if(!SerialCheckTask.isActivated(owner.activity)){
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.textOnlyType);
                    m.put(owner.captionKey, Strings.enterSerialCaption);
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    // The device-id row is added whether or not the app is activated.
                    Map m = new HashMap();
                    m.put(owner.typeKey, owner.textOnlyType);
                    m.put(owner.captionKey, owner.keyDeviceId);
                    m.put(owner.hintKey, null);
                    m.put(owner.valueKey, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                // The adapter is attached last, so the list first sees it with all rows in place.
                owner.listView.setAdapter(owner.adapter);
            }
    }
}
