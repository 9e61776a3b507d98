/*
 * Turns each settings item into a list row by reading its value map. The type entry picks one of
 * three layouts: checkbox, text-only or section header. The caption fills the row text and becomes
 * the row's tag, and checkbox rows get the fragment as their change listener. Header positions are
 * recorded as they are drawn, so that isEnabled can report those rows as not clickable.
 */
package ru.valvatro.namp.screens;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.valvatro.namp.R;

public final class SettingsAdapter extends ArrayAdapter
{

    final SettingsFragment owner;

    /**
     * Positions of header rows seen by getView. A position is added only after its header has been
     * drawn, and nothing here removes entries, so redrawing a header adds a duplicate that indexOf
     * still finds.
     */
    private final List headerPositions = new ArrayList();

    public SettingsAdapter(SettingsFragment itemsFragment, Context context) {
        super(context, 0);
        owner = itemsFragment;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        // A new row is inflated for each recognised type, so the recycled view is returned
        // unchanged only when the stored type matches none of the three branches.
        View result = view;
        Map values = ((SettingsItem)getItem(position)).values;
        // Entries are read with the fragment's integer keys. The type must be a non-null Integer,
        // and for checkbox rows the value must be a Boolean, or the unboxing throws.
        if (((Integer)values.get(owner.typeKey)).intValue() == owner.checkBoxType)
        {
            result = LayoutInflater.from(getContext()).inflate(R.layout.settings_list_item_checkbox, null);
            // The caption becomes the row tag, and SettingsFragment.onItemClick compares that tag
            // against caption strings to choose the action.
            result.setTag(values.get(owner.captionKey));
            TextView text = (TextView)result.findViewById(R.id.caption);
            if (text != null)
            {
                text.setText((String)values.get(owner.captionKey));
                text.setTypeface(owner.activity.typeface);
            }
            text = (TextView)result.findViewById(R.id.additionCaption);
            if (text != null)
            {
                // A null hint hides the second line, as the tray-icon, start-minimized and root
                // rows are built.
                if (((String)values.get(owner.hintKey)) != null)
                {
                    text.setText((String)values.get(owner.hintKey));
                    text.setTypeface(owner.activity.typeface);
                    text.setVisibility(View.VISIBLE);
                }
                else
                {
                    text.setVisibility(View.GONE);
                }
            }
            CheckBox checkBox = (CheckBox)result.findViewById(R.id.settingsCheckBox);
            if (checkBox != null)
            {
                // The listener is attached before setChecked, so if restoring the stored value
                // changes the box's state, the fragment's onCheckedChanged hears it.
                checkBox.setOnCheckedChangeListener(owner);
                // The checkbox carries the same caption tag as its row; onCheckedChanged uses it
                // to pick which setting to write.
                checkBox.setTag(values.get(owner.captionKey));
                checkBox.setChecked(((Boolean)values.get(owner.valueKey)).booleanValue());
                // Looks up the platform's holo light checkbox drawable by name in the system
                // resources; getIdentifier returns 0 when no such name exists.
                checkBox.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android"));

            }
        }
        else if (((Integer)values.get(owner.typeKey)).intValue() == owner.textOnlyType)
        {
            result = LayoutInflater.from(getContext()).inflate(R.layout.settings_list_item_textonly, null);
            result.setTag(values.get(owner.captionKey));
            TextView text = (TextView)result.findViewById(R.id.text);
            if (text != null)
            {
                text.setText((String)values.get(owner.captionKey));
                text.setTypeface(owner.activity.typeface);
            }
        }
        else if (((Integer)values.get(owner.typeKey)).intValue() == owner.secondHeaderType)
        {
            result = LayoutInflater.from(getContext()).inflate(R.layout.settings_list_second_header, null);
            result.setTag(values.get(owner.captionKey));
            TextView text = (TextView)result.findViewById(R.id.categoryName);
            if (text != null)
            {
                text.setText((String)values.get(owner.captionKey));
                text.setTypeface(owner.activity.typeface);
                // Recorded only when the caption view exists, so only headers whose text was set
                // become disabled.
                headerPositions.add(position);
            }
        }
        return result;
    }

    @Override
    public final boolean isEnabled(int position)
    {
        // position is autoboxed, and indexOf compares with equals, so it matches the Integer added
        // in getView. A header position that has not been drawn yet stays enabled.
        int i = headerPositions.indexOf(position);
        boolean result = true;
        if (i != -1) {
            result = false;
        }
        return result;
    }
}
