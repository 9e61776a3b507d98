/*
 * Refreshes FtpFragment's user list on the UI thread. It re-reads users from userStore and wraps
 * each map in a UserEntry in the same order, so adapter row i matches users index i. It then
 * installs a new adapter and registers the list for the context menu.
 */
package ru.valvatro.namp.screens;

import java.util.Map;

import ru.valvatro.namp.MainActivity;

final class UserLoadTask implements Runnable {
    final FtpFragment fragment;

    UserLoadTask(final FtpFragment ftpFragment) {
        fragment = ftpFragment;
    }

    @Override
    public final void run() {
        fragment.users = fragment.activity.ftpController.userStore.listUsers();
        final UserListAdapter adapter = new UserListAdapter(fragment,
                MainActivity.appContext);
        for (int i = 0; i < fragment.users.size(); i++) {
            adapter.add(new UserEntry(fragment, (Map) fragment.users
                    .get(i)));
        }
        fragment.usersList.setAdapter(adapter);
        fragment.registerForContextMenu(fragment.usersList);
    }
}
