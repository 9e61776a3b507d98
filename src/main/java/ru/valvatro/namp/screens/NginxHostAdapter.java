/*
 * Renders each nginx host as one row from the hostName, port and docRoot keys that
 * NginxListRefresher stores in the item's map. It uses the owning fragment's activity typeface.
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

public final class NginxHostAdapter extends ArrayAdapter<NginxHostItem>{

	final NginxFragment owner;

	public NginxHostAdapter(NginxFragment fragment, Context context){
		super(context, 0);
		owner = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled row keeps its layout, and only its text and typeface are set again.
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.host_manager_list_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.hostNameText);
		NginxHostItem item = getItem(position);
		Map tmpData = item.data;
		// A host demo on port 8080 with root /sdcard/www shows as "demo (port 8080 on
		// /sdcard/www)".
		tv.setText((String)(tmpData.get("hostName")) + " (port " + (String)(tmpData.get("port")) + " on " + (String)(tmpData.get("docRoot")) + ")");
		tv.setTypeface(owner.activity.typeface);
		return convertView;
	}

}
