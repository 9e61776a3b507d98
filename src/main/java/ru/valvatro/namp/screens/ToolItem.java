/*
 * One tools-list row: its owning fragment and a map whose key 1 holds the title.
 */
package ru.valvatro.namp.screens;

import java.util.Map;

final class ToolItem {

    final ToolsFragment host;
    public Map values;


    public ToolItem(ToolsFragment host, Map values) {
        this.host = host;
        this.values = values;
    }
}
