/*
 * Renders each MySQL backup entry as a numbered row. The label comes from key 0 of the entry's
 * map, and the typeface comes from the owning fragment's activity.
 */
package ru.valvatro.namp.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Map;

import ru.valvatro.namp.R;

public final class MySqlBackupAdapter extends ArrayAdapter<MySqlBackupItem>{

	final MySqlFragment owner;

	public MySqlBackupAdapter(MySqlFragment fragment, Context context){
		super(context, 0);
		owner = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled row keeps its inflated layout, and only its text and typeface are set again
		// below.
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.backup_manager_list_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.backupItemText);
		MySqlBackupItem item = getItem(position);
		Map tmpData = item.data;
		// Numbering starts at one, so position 0 shows as "1. " followed by the date text.
		tv.setText("" + (position + 1) + ". " + (String)(tmpData.get(0)));
		tv.setTypeface(owner.activity.typeface);
		return convertView;
	}

}
