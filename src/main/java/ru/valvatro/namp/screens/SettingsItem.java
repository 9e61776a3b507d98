/*
 * Holds one settings row's value map, which SettingsAdapter reads; the owner reference is stored
 * but not used here.
 */
package ru.valvatro.namp.screens;

import java.util.Map;

final class SettingsItem
{

    final SettingsFragment owner;

    public Map values;

    public SettingsItem(final SettingsFragment settingsFragment, final Map values)
    {
        owner = settingsFragment;

        this.values = values;
    }

}
