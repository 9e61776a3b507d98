/*
 * Builds the tools adapter with three entries in fixed order (phpMyAdmin, adminer, phpFileManager)
 * and attaches it to the fragment's ListView. The order matters because ToolsFragment.onItemClick
 * maps list positions 1 to 3 to these tools in the same sequence.
 */
package ru.valvatro.namp.screens;

import java.util.HashMap;
import java.util.Map;

import ru.valvatro.namp.MainActivity;

final class ToolListLoader implements Runnable {

    final ToolsFragment host;

    ToolListLoader(ToolsFragment host) {
        this.host = host;
    }

    @Override
    public void run() {
        final ToolAdapter adapter = new ToolAdapter(host, MainActivity.appContext);
        Map<Integer, String> values = new HashMap<Integer, String>();
        values.put(1, "phpMyAdmin");
        adapter.add(new ToolItem(host, values));
        // A fresh map is created for each item so that the items do not share one map.
        values = new HashMap<Integer, String>();
        values.put(1, "adminer");
        adapter.add(new ToolItem(host, values));
        values = new HashMap<Integer, String>();
        values.put(1, "phpFileManager");
        adapter.add(new ToolItem(host, values));
        // toolList must already be assigned, which onActivityCreated does before running this
        // loader.
        host.toolList.setAdapter(adapter);
    }
}
