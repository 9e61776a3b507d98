/*
 * Shows a list of three web tools. A tapped tool is opened in a browser through a local nginx
 * host, or installed first if it is absent. For an absent tool, DownloadTask runs, then
 * onDownloaded starts FileArchiveTask to unpack the zip, and onTaskFinished deletes the zip and
 * opens the tool. The open methods reuse an existing host whose first docroot is the tool's
 * directory. Otherwise they add a host on a free port and show a notice; closing it regenerates
 * the nginx config and restarts the servers. The fragment is retained across recreation and
 * re-reads its activity and list view in onActivityCreated.
 */
package ru.valvatro.namp.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import ru.valvatro.namp.AppPaths;
import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.R;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.dialog.ArchiveCallback;
import ru.valvatro.namp.dialog.DownloadCallback;
import ru.valvatro.namp.dialog.DownloadTask;
import ru.valvatro.namp.dialog.FileArchiveTask;
import ru.valvatro.namp.dialog.NoticeDialog;
import ru.valvatro.namp.dialog.NoticeListener;

public final class ToolsFragment extends Fragment implements AdapterView.OnItemClickListener, DownloadCallback, NoticeListener, ArchiveCallback {

    /**
     * Set in onCreate and again in onActivityCreated, because a retained fragment outlives its
     * activity.
     */
    MainActivity activity;

    ListView toolList;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        activity = (MainActivity) this.getActivity();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tools_fragment, container, false);
    }


    private void openFileManager() {
        ArrayList<File> hostFiles = activity.nginxController.listHostFiles();
        for (int i = 0; i < hostFiles.size(); i++) {
            ArrayList<String> ports = activity.nginxController.getListenPorts(hostFiles.get(i));
            // Each scanned host must have at least one docroot, or get(0) throws
            // IndexOutOfBoundsException; ports.get(0) is only reached for a matching host.
            if (isSharedDirectory(activity.nginxController.getDocroots(hostFiles.get(i)).get(0), AppPaths.fileManagerDir)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + ports.get(0) + "/")));
                return;
            }
        }

        // When no host serves the directory, a new localhost host is added on a free port, and the
        // port is shown in the notice.
        String port = activity.nginxController.findFreePort();
        activity.nginxController.addHost("localhost", port, AppPaths.fileManagerDir);
        // All three open methods use the tag "phpmyadmin_install", so onNoticeClosed handles each
        // of them the same way.
        new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.installNoticeTitle, String.format(Strings.fileManagerInstalledMessage, port), "phpmyadmin_install");
    }


    /**
     * Follows the same flow as openFileManager, for the adminer directory.
     */
    private void openAdminer() {
        ArrayList<File> hostFiles = activity.nginxController.listHostFiles();
        for (int i = 0; i < hostFiles.size(); i++) {
            ArrayList<String> ports = activity.nginxController.getListenPorts(hostFiles.get(i));
            if (isSharedDirectory(activity.nginxController.getDocroots(hostFiles.get(i)).get(0), AppPaths.adminerDir)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + ports.get(0) + "/")));
                return;
            }
        }

        String port = activity.nginxController.findFreePort();
        activity.nginxController.addHost("localhost", port, AppPaths.adminerDir);
        new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.installNoticeTitle, String.format(Strings.adminerInstalledMessage, port), "phpmyadmin_install");
    }


    /**
     * Follows the same flow as openFileManager, for the phpMyAdmin directory.
     */
    private void openPhpMyAdmin() {
        ArrayList<File> hostFiles = activity.nginxController.listHostFiles();
        for (int i = 0; i < hostFiles.size(); i++) {
            ArrayList<String> ports = activity.nginxController.getListenPorts(hostFiles.get(i));
            if (isSharedDirectory(activity.nginxController.getDocroots(hostFiles.get(i)).get(0), AppPaths.phpMyAdminDir)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + ports.get(0) + "/")));
                return;
            }
        }

        String port = activity.nginxController.findFreePort();
        activity.nginxController.addHost("localhost", port, AppPaths.phpMyAdminDir);
        new NoticeDialog().showNotice(this, activity.getSupportFragmentManager(), Strings.installNoticeTitle, String.format(Strings.phpMyAdminInstalledMessage, port), "phpmyadmin_install");
    }


    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // Position 0 is the non-selectable header added in onActivityCreated, so positions 1 to 3
        // match the loader's three items. An existing directory counts as installed; otherwise the
        // zip is downloaded into tmpDir.
        switch (position) {
            case 1:
                if (new File(AppPaths.phpMyAdminDir).isDirectory()) {
                    openPhpMyAdmin();
                } else {
                    // The tag given here returns in onDownloaded and onTaskFinished to select the
                    // matching tool.
                    new DownloadTask(this, activity, "http://vendor.example/phpMyAdmin.zip", AppPaths.tmpDir + "/phpMyAdmin.zip", "phpMyAdmin").start();
                }
                break;
            case 2:
                if (new File(AppPaths.adminerDir).isDirectory()) {
                    openAdminer();
                } else {
                    new DownloadTask(this, activity, "http://vendor.example/adminer.zip", AppPaths.tmpDir + "/adminer.zip", "adminer").start();
                }
                break;
            case 3:
                if (new File(AppPaths.fileManagerDir).isDirectory()) {
                    openFileManager();
                } else {
                    new DownloadTask(this, activity, "http://vendor.example/phpFileManager.zip", AppPaths.tmpDir + "/phpFileManager.zip", "phpFileManager").start();
                }
                break;
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);
        activity = (MainActivity) this.getActivity();
        toolList = (ListView) activity.findViewById(R.id.toolsList);
        toolList.setOnItemClickListener(this);
        View header = LayoutInflater.from(MainActivity.appContext).inflate(R.layout.tools_list_header, null);

        int[] ids = new int[0];
        for (int id : ids) {
            ((TextView) header.findViewById(id)).setTypeface(activity.typeface);
        }

        // The header is added before the loader sets the adapter, since older Android versions
        // require headers before setAdapter.
        toolList.addHeaderView(header, null, false);
        // run is called directly, so the adapter is built synchronously on the UI thread.
        new ToolListLoader(this).run();
    }

    @Override
    public final void onTaskFinished(final int taskType, final boolean success, final String tag, final Object... values) {
        // Type 2 is the task type that onDownloaded passes to FileArchiveTask. A failed extraction
        // skips the cleanup, so the zip stays in tmpDir.
        if (taskType == 2) {

            if (success) {

                if (tag.equals("phpMyAdmin")) {
                    new File(AppPaths.tmpDir + "/phpMyAdmin.zip").delete();
                    openPhpMyAdmin();
                }

                if (tag.equals("adminer")) {
                    new File(AppPaths.tmpDir + "/adminer.zip").delete();
                    openAdminer();
                }

                if (tag.equals("phpFileManager")) {
                    new File(AppPaths.tmpDir + "/phpFileManager.zip").delete();
                    openFileManager();
                }
            }
        }
    }

    /**
     * Only successful downloads proceed to extraction; a failed download ends the install here.
     */
    @Override
    public final void onDownloaded(final String tag, final boolean success) {
        if (tag.equals("phpMyAdmin") && success) {
            final File archive = new File(AppPaths.tmpDir + "/phpMyAdmin.zip");
            new FileArchiveTask(this, activity, 2, "phpMyAdmin", archive, new File(AppPaths.phpMyAdminDir)).start();
        }

        if (tag.equals("adminer") && success) {
            final File archive = new File(AppPaths.tmpDir + "/adminer.zip");
            new FileArchiveTask(this, activity, 2, "adminer", archive, new File(AppPaths.adminerDir)).start();
        }

        if (tag.equals("phpFileManager") && success) {
            final File archive = new File(AppPaths.tmpDir + "/phpFileManager.zip");
            new FileArchiveTask(this, activity, 2, "phpFileManager", archive, new File(AppPaths.fileManagerDir)).start();
        }
    }

    @Override
    public final void onNoticeClosed(final String tag) {
        if (tag.equals("phpmyadmin_install")) {
            // The config is regenerated before the restart so that the servers start with the
            // newly added host.
            activity.nginxController.regenerateConfig();
            activity.nginxController.restartServers();
        }
    }

    // Detects whether both paths lead to the same directory by creating a marker file
    // in the first one and looking for it in the second one.
    private static boolean isSharedDirectory(final String dir1, final String dir2) {
        boolean shared = false;
        final File firstDir = new File(dir1);
        final File secondDir = new File(dir2);

        // A random UUID name keeps the marker from colliding with files that already exist.
        final String testName = UUID.randomUUID().toString();

        try {
            final File testFile = new File(firstDir.getCanonicalPath() + "/" + testName);
            testFile.createNewFile();
            if (new File(secondDir.getCanonicalPath() + "/" + testName).exists()) {
                shared = true;
                // The marker is deleted in both branches, so the check leaves no file behind.
                testFile.delete();
            } else {
                testFile.delete();
            }
        } catch (IOException iOException) {
            // An IOException, such as one from an unwritable first directory, leaves shared false.
            iOException.printStackTrace();
        }
        return shared;
    }
}
