/*
 * Array adapter that renders each ToolItem as one row of the tools list. Each row shows the string
 * stored under key 1 of the item's map, in the host activity's typeface. Recycled rows are reused,
 * and a new row is inflated only when convertView is null.
 */
package ru.valvatro.namp.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.valvatro.namp.R;

public final class ToolAdapter extends ArrayAdapter {

    final ToolsFragment host;

    public ToolAdapter(ToolsFragment host, Context context) {
        super(context, 0);
        this.host = host;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tools_list_item, null);
        }


        final TextView toolTitle = (TextView) convertView.findViewById(R.id.toolTitle);
        final ToolItem tool = (ToolItem) getItem(position);
        // Key 1 holds the display name put in by ToolListLoader.
        toolTitle.setText((String) tool.values.get(1));
        // host.activity must already be set, which ToolsFragment does in onCreate and
        // onActivityCreated.
        toolTitle.setTypeface(host.activity.typeface);
        return convertView;
    }
}
