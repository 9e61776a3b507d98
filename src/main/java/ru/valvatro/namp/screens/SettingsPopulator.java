package ru.valvatro.namp.screens;

import java.util.HashMap;
import java.util.Map;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.activation.SerialCheckTask;

/**
 * Builds the settings rows in display order. It is a no-op when the list view has not been found.
 */
final class SettingsPopulator implements Runnable
{

    final SettingsFragment owner;

    SettingsPopulator(final SettingsFragment settingsFragment)
    {
        owner = settingsFragment;
    }

    // Item map keys: 3 = item type (1 checkbox, 2 text only, 101 section header),
    // 2 = caption, 5 = hint, 4 = checkbox state.
    @Override
    public final void run(){

            // A fresh adapter is created on every run, so reloading replaces the rows instead of
            // appending to old ones.
            if(owner.listView != null) {
                owner.adapter = new SettingsAdapter(owner, MainActivity.appContext);
                owner.listView.setOnItemClickListener(owner);
                {
                    Map m = new HashMap();
                    m.put(3, 1);
                    m.put(2, owner.keyHideTrayIcon);
                    m.put(5, null);
                    m.put(4, MainActivity.settings.isHideTrayIcon());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 1);
                    m.put(2, owner.keyAutoStart);
                    m.put(5, Strings.autoStartHint);
                    m.put(4, MainActivity.settings.isAutoStartEnabled());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 1);
                    m.put(2, owner.keyStartMinimized);
                    m.put(5, null);
                    m.put(4, MainActivity.settings.isStartMinimized());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 1);
                    m.put(2, owner.keyReplaceIni);
                    m.put(5, Strings.replaceIniHint);
                    m.put(4, MainActivity.settings.isExternalIni());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 1);
                    m.put(2, owner.keyAllowRoot);
                    m.put(5, null);
                    m.put(4, MainActivity.settings.isAllowRoot());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 1);
                    m.put(2, owner.keyWifiLock);
                    m.put(5, Strings.wifiLockHint);
                    m.put(4, MainActivity.settings.isWifiLock());
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 2);
                    m.put(2, owner.keyReinstall);
                    m.put(5, null);
                    m.put(4, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 2);
                    m.put(2, Strings.aboutDialogCaption);
                    m.put(5, null);
                    m.put(4, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 2);
                    m.put(2, Strings.aboutNampCaption);
                    m.put(5, null);
                    m.put(4, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 101);
                    m.put(2, owner.keySectionHeader);
                    m.put(5, null);
                    m.put(4, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                // The purchase and serial-entry rows appear only while the app is not activated.
                // isActivated is evaluated separately for each row.
                if(!SerialCheckTask.isActivated(owner.activity)){
                    Map m = new HashMap();
                    m.put(3, 2);
                    m.put(2, owner.keyBilling);
                    m.put(5, null);
                    m.put(4, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                if(!SerialCheckTask.isActivated(owner.activity)){
                    Map m = new HashMap();
                    m.put(3, 2);
                    m.put(2, Strings.enterSerialCaption);
                    m.put(5, null);
                    m.put(4, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                {
                    Map m = new HashMap();
                    m.put(3, 2);
                    m.put(2, owner.keyDeviceId);
                    m.put(5, null);
                    m.put(4, null);
                    SettingsItem item = new SettingsItem(owner, m);
                    owner.adapter.add(item);
                }
                // Set after all rows are added, so the list is shown only once it is complete.
                owner.listView.setAdapter(owner.adapter);
            }
    }
}
