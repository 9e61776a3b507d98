/*
 * Rebuilds the home screen text on each run, reading state from MainActivity's controllers,
 * NetworkInterfaces, MySqlServer, UpdateChecker and FTPService. The license part hides
 * licenseLayout when SerialCheckTask reports activation, and otherwise shows the unregistered
 * message with the remaining time. homeText, when present, is cleared and refilled in a fixed
 * order: web server status with one line per host file that has a listen port, then local and
 * external IP, database status and data directories, PHP status, and finally FTP status, port and
 * user count. Section labels share one color and bold style, and status words share another color;
 * link handling is turned on at the end so host addresses can be tapped.
 */
package ru.valvatro.namp.screens;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.valvatro.namp.MainActivity;
import ru.valvatro.namp.Strings;
import ru.valvatro.namp.activation.SerialCheckTask;
import ru.valvatro.namp.activation.UpdateChecker;
import ru.valvatro.namp.projectx.FTPService;
import ru.valvatro.namp.server.MySqlServer;
import ru.valvatro.namp.server.NetworkInterfaces;

final class HomeStatusUpdater implements Runnable {
    /**
     * The fragment whose views are filled; its activity field must already be set, since run reads
     * the typeface and controllers from it.
     */
    final HomeFragment screen;

    HomeStatusUpdater(final HomeFragment homeFragment) {
        screen = homeFragment;
    }

    @Override
    public final void run() {
        // Activated installs get no license panel; the typeface below is still applied either way.
        if (SerialCheckTask.isActivated(MainActivity.appContext)) {
            screen.licenseLayout.setVisibility(View.GONE);
        } else {
            screen.licenseLayout.setVisibility(View.VISIBLE);
            // Cleared first because each run appends to the same view.
            screen.unregisteredText.setText("");
            screen.unregisteredText.append(Strings.unregisteredMessage + "\n");
            // If any of the three parts is an empty string, a fixed message replaces the time
            // rather than showing a partial value.
            if (UpdateChecker.getRemainingDays().equalsIgnoreCase("")
                    || UpdateChecker.getRemainingHours().equalsIgnoreCase("")
                    || UpdateChecker.getRemainingMinutes().equalsIgnoreCase("")) {
                screen.unregisteredText.append(Strings.remainingTimeUnknown);

            } else {
                // Days, hours and minutes fill remainingTimeFormat in that order, then the whole
                // result is colored and bolded.
                final String time = String.format(Strings.remainingTimeFormat,
                        UpdateChecker.getRemainingDays(),
                        UpdateChecker.getRemainingHours(),
                        UpdateChecker.getRemainingMinutes());

                final Spannable spn = new SpannableString(time);
                spn.setSpan(new ForegroundColorSpan(Color.parseColor("#1DA1D5")),
                        0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn.setSpan(new StyleSpan(Typeface.BOLD), 0, spn.length(), 0);
                screen.unregisteredText.append(Strings.remainingTimeLabel + " ");
                screen.unregisteredText.append(spn);
            }
        }

        screen.unregisteredText.setTypeface(screen.activity.typeface);

        // Everything below runs only when the home text view was found.
        if (screen.homeText != null) {
            // Starting from empty keeps repeated runs from stacking copies of the status.
            screen.homeText.setText("");
            final Spannable spn = new SpannableString(Strings.serverStatusLabel);
            spn.setSpan(new ForegroundColorSpan(Color.parseColor("#F1A335")),
                    0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spn.setSpan(new StyleSpan(Typeface.BOLD), 0, spn.length(), 0);

            screen.homeText.append(spn);
            screen.homeText.append(" ");

            // Both branches use the same color; only the word differs.
            if (screen.activity.nginxController.isRunning()) {
                final Spannable sres = new SpannableString(Strings.statusRunning);
                sres.setSpan(new ForegroundColorSpan(Color.parseColor("#1DA1D5")),
                        0, sres.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                screen.homeText.append(sres);
            } else {
                final Spannable sres = new SpannableString(Strings.statusStopped);
                sres.setSpan(new ForegroundColorSpan(Color.parseColor("#1DA1D5")),
                        0, sres.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                screen.homeText.append(sres);
            }

            screen.homeText.append("\n");

            final ArrayList<File> hostFiles = NetworkInterfaces.listHostFiles();

            if (hostFiles.size() > 0) {
                // The label uses the file's index i, so skipped files leave gaps: with three files
                // where the second has no ports, the lines are numbered 0 and 2.
                for (int i = 0; i < hostFiles.size(); i++) {
                    // A host file without a listen line after its port marker has no address
                    final ArrayList ports = NetworkInterfaces.getListenPorts(hostFiles.get(i));
                    if (ports.isEmpty()) continue;
                    screen.homeText.append(Strings.serverLabel + " " + i + ": [");

                    // Only the first server name, first port and first docroot of each file are
                    // shown; name n and port p give the address n:p.
                    String address = NetworkInterfaces.getServerNames(hostFiles.get(i))
                            .get(0)
                            + ":"
                            + ports.get(0);

                    // An anchor is built so that, once the movement method is set at the end, the
                    // address is a tappable link.
                    screen.homeText.append(Html.fromHtml("<a href = 'http://"
                            + address + "' >http://" + address + "</a>"));

                    screen.homeText.append("] on "
                            + NetworkInterfaces.getDocroots(hostFiles.get(i)).get(0) + "\n");
                }
            } else {
                screen.homeText.append(Strings.noServersMessage);
            }

            screen.homeText.append(Strings.localIpLabel + " "
                    + screen.activity.getLocalIpAddress() + "\n");

            // A null or empty value just ends the line; any other value is printed with a blank
            // line after it.
            final String externalIp = screen.activity.nginxController.getPublicIp();

            if (externalIp != null) {
                if (!externalIp.equalsIgnoreCase("")) {
                    screen.homeText.append(Strings.externalIpLabel + " " + externalIp
                            + "\n\n");
                } else {
                    screen.homeText.append("\n");
                }
            } else {
                screen.homeText.append("\n");
            }

            final Spannable spannedDatabase = new SpannableString(Strings.databaseStatusLabel);
            spannedDatabase.setSpan(new ForegroundColorSpan(Color.parseColor("#F1A335")),
                    0, spannedDatabase.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedDatabase.setSpan(new StyleSpan(Typeface.BOLD), 0, spannedDatabase.length(), 0);
            screen.homeText.append(spannedDatabase);
            screen.homeText.append(" ");

            if (screen.activity.databaseController.isRunning()) {
                final Spannable sres = new SpannableString(Strings.statusRunning);
                sres.setSpan(new ForegroundColorSpan(Color.parseColor("#1DA1D5")),
                        0, sres.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                screen.homeText.append(sres);
            } else {
                final Spannable sres = new SpannableString(Strings.statusStopped);
                sres.setSpan(new ForegroundColorSpan(Color.parseColor("#1DA1D5")),
                        0, sres.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                screen.homeText.append(sres);
            }

            screen.homeText.append("\n");

            final ArrayList<String> databases = MySqlServer.listDataDirs();

            if (databases.size() > 0) {
                screen.homeText.append(Strings.databasesLabel + ": ");

                // Joins the names with a comma and space and no trailing separator: a, b and c
                // become "a, b, c".
                for (int i = 0; i < databases.size(); i++) {
                    if (i == databases.size() - 1) {
                        screen.homeText.append(databases.get(i));
                    } else {
                        screen.homeText.append(databases.get(i) + ", ");
                    }
                }
                screen.homeText.append("\n\n");
            } else {
                screen.homeText.append(Strings.noDatabasesMessage);
            }

            final Spannable spannedPhp = new SpannableString(Strings.phpStatusLabel);
            spannedPhp.setSpan(new ForegroundColorSpan(Color.parseColor("#F1A335")),
                    0, spannedPhp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedPhp.setSpan(new StyleSpan(Typeface.BOLD), 0, spannedPhp.length(), 0);
            screen.homeText.append(spannedPhp);
            screen.homeText.append(" ");

            if (screen.activity.phpController.isRunning()) {
                final Spannable sres = new SpannableString(Strings.statusRunning);
                sres.setSpan(new ForegroundColorSpan(Color.parseColor("#1DA1D5")),
                        0, sres.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                screen.homeText.append(sres);
            } else {
                final Spannable sres = new SpannableString(Strings.statusStopped);
                sres.setSpan(new ForegroundColorSpan(Color.parseColor("#1DA1D5")),
                        0, sres.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                screen.homeText.append(sres);
            }

            screen.homeText.append("\n\n");

            final Spannable spannedFtp = new SpannableString(Strings.ftpStatusLabel);
            spannedFtp.setSpan(new ForegroundColorSpan(Color.parseColor("#F1A335")),
                    0, spannedFtp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedFtp.setSpan(new StyleSpan(Typeface.BOLD), 0, spannedFtp.length(), 0);
            screen.homeText.append(spannedFtp);
            screen.homeText.append(" ");

            if (screen.activity.ftpController.isRunning()) {
                final Spannable sres = new SpannableString(Strings.statusRunning);
                sres.setSpan(new ForegroundColorSpan(Color.parseColor("#1DA1D5")),
                        0, sres.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                screen.homeText.append(sres);
            } else {
                final Spannable sres = new SpannableString(Strings.statusStopped);
                sres.setSpan(new ForegroundColorSpan(Color.parseColor("#1DA1D5")),
                        0, sres.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                screen.homeText.append(sres);
            }

            screen.homeText.append("\n" + Strings.portLabel + ": ");


            // The port from FTPService is shown in bold via HomeFragment.bold.
            screen.homeText.append(HomeFragment.bold(String.valueOf(FTPService
                    .getPort())));

            screen.homeText.append("\n");

            // Only the number of users is shown, not their names.
            final List users = screen.activity.ftpController.userStore.listUsers();

            screen.homeText.append(Strings.usersLabel + ": " + users.size());

            // Needed for the links appended above to respond to taps.
            screen.homeText.setMovementMethod(LinkMovementMethod.getInstance());
            screen.homeText.setTypeface(screen.activity.typeface);
        }
    }
}
