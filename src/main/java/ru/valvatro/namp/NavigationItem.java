/*
 * Holder that pairs a menu entry map, whose Integer key 0 supplies the title MenuAdapter displays,
 * with the activity.
 */
package ru.valvatro.namp;

import java.util.Map;

final class NavigationItem {
	final MainActivity activity;
	public Map entries;

	public NavigationItem(final MainActivity activity, final Map map) {
		this.activity = activity;
		this.entries = map;
	}
}
