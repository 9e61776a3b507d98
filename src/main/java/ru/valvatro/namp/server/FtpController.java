/*
 * Starts the FTP service and manages its user accounts in an FtpUserStore that the constructor
 * opens. The account methods check the name, whether it is taken and whether the directory exists
 * before writing to the store. After a successful write they refresh the activity's FTP fragment
 * list. Each rejected input is reported in a NoticeDialog, with this object as its listener.
 */
package ru.valvatro.namp.server;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import ru.valvatro.namp.AppPaths;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.dialog.NoticeDialog;
import ru.valvatro.namp.dialog.NoticeListener;
import ru.valvatro.namp.db.FtpUserStore;
import ru.valvatro.namp.projectx.FTPService;

public final class FtpController extends ProcessManager implements NoticeListener, ServerControl {
    private final MainActivity activity;
    /**
     * Opened in the constructor, so every account method can use it immediately.
     */
    public FtpUserStore userStore;

    @Override
    public final boolean isRunning() {
        return FTPService.isRunning();
    }

    @Override
    public final void start() {
        // The service is started from the application context, and only when it isn't already
        // running, so repeated calls send no second start intent.
        Context c = MainActivity.appContext;
        Intent ftpIntent = new Intent(c, FTPService.class);
        if (!FTPService.isRunning())
            c.startService(ftpIntent);
    }

    public static void stopFtpService() {
        new FTPService().cleanupAndStopService();
    }

    public final void restartIfEnabled() {
        // This does nothing unless the activity marks the service as enabled.
        if (activity.serviceStarted) start();
    }

    public final void deleteAnonymousAccount() {
        userStore.deleteUser("anonymous");
    }

    public final boolean hasAnonymousAccount() {
        return userStore.userExists("anonymous");
    }

    public final void createAnonymousAccount() {
        if (!hasAnonymousAccount()) {
            // add anonymous account
            addFtpAccount("anonymous", "anonymous@test.com", AppPaths.externalRoot, false);
            // addFtpAccount reports its own failures and returns nothing, so existence is checked
            // again. The success notice appears only if the user really is in the store.
            if (hasAnonymousAccount())
                new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.infoTitle, Strings.anonymousAdded, "default");
        } else {
            new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.errorTitle, Strings.anonymousExists, "default");
        }
    }

    @Override
    public final void onNoticeClosed(String id) {
    }

    public FtpController(MainActivity activity) {
        this.activity = activity;
        userStore = new FtpUserStore().open(MainActivity.appContext);
    }

    public final void addFtpAccount(String username, String password, String directory, boolean isReadonly) {
        // The checks run in order: empty name, existing name, missing directory. The first one
        // that fails shows its notice, and nothing is stored.
        if (!username.equalsIgnoreCase("")) {
            if (!userStore.userExists(username)) {
                boolean isDir = new File(directory).isDirectory();
                if (isDir) {
                    userStore.addUser(username, password, directory, isReadonly);
                    activity.ftpFragment.reloadUsers();
                } else {
                    new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.errorTitle, Strings.directoryMissing, "default");
                }
            } else {
                new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.errorTitle, Strings.userExists, "default");
            }
        } else {
            new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.errorTitle, Strings.emptyUserName, "default");
        }
    }

    public final void addFtpAccount(String oldName, String username, String password, String directory, boolean isReadonly) {
        if (!username.equalsIgnoreCase("")) {
            // Keeping the same name is allowed even though it exists. Saving "bob" as "bob"
            // passes, but renaming "bob" to "alice" fails while "alice" exists.
            if (!userStore.userExists(username) || oldName.equals(username)) {
                boolean isDir = new File(directory).isDirectory();
                if (isDir) {
                    // The entry found by oldName is replaced with the new name, password,
                    // directory and read-only flag.
                    userStore.updateUser(oldName, username, password, directory, isReadonly);
                    activity.ftpFragment.reloadUsers();
                } else {
                    new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.errorTitle, Strings.directoryMissing, "default");
                }
            } else {
                new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.errorTitle, Strings.userExists, "default");
            }
        } else {
            new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.errorTitle, Strings.emptyUserName, "default");
        }
    }
}
