/*
 * Array adapter that renders NavigationItem objects as a dropdown menu: one layout for the rows of
 * the open list and another for the collapsed selected view. Both views take their title from the
 * value under key 0 of each item's map and apply the activity's typeface.
 */
package ru.valvatro.namp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class MenuAdapter extends ArrayAdapter {
	final MainActivity activity;

	public MenuAdapter(final MainActivity activity, final Context context) {
		// Resource id 0 is passed because both view methods inflate their own layouts instead of
		// using ArrayAdapter's default.
		super(context, 0);
		this.activity = activity;
	}

	public final View getDropDownView(final int position, View view, final ViewGroup parent) {
		// Only a null view is inflated; a recycled view is reused, and its title text and typeface
		// are rebound on every call.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, parent, false);
		}
		TextView title = (TextView)view.findViewById(R.id.menuItemTitle);
		// Key 0 is an autoboxed Integer, so the item's map must hold its title under Integer 0 and
		// that value must be a String.
		title.setText((String)((NavigationItem)this.getItem(position)).entries.get(0));
		title.setTypeface(this.activity.typeface);
		return view;
	}

	public final View getView(final int position, View view, final ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item_selected, parent, false);
		}
		TextView title = (TextView)view.findViewById(R.id.menuItemTitle);
		title.setText((String)((NavigationItem)getItem(position)).entries.get(0));
		title.setTypeface(this.activity.typeface);
		return view;
	}
}
