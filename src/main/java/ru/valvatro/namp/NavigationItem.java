package ru.valvatro.namp;

import java.util.Map;

final class MenuItem2 {
	final MainActivity activity;
	public Map entries;

	public MenuItem2(final MainActivity activity, final Map map) {
		this.activity = activity;
		this.entries = map;
	}
}
