package ru.valvatro.namp.screens;

import java.util.Map;

/**
 * Row object for UserListAdapter: holds one user map as returned by userStore.
 */
final class UserEntry {
    final FtpFragment fragment;
    public Map user;

    public UserEntry(final FtpFragment ftpFragment, final Map user) {
        fragment = ftpFragment;
        this.user = user;
    }
}
