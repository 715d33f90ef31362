/*
 * An activity that builds its own scrolling layout in code and walks the user through updating the
 * app. It asks the release client whether a release with a higher version code than the installed
 * one exists, downloads that release on request, and hands the file to the system package
 * installer through a file provider URI. Network work runs on one single-thread executor, and each
 * result is posted back to the UI thread, where it is dropped if the activity is finishing or
 * destroyed. One status text and one action button carry the flow: check leads to download, and
 * download leads to install. A nested helper runs the same check in the background for the main
 * activity and offers a found release in a dialog.
 */
package info.syvolix.player;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Checks for, downloads and installs a newer player release on request. */
public final class PlayerUpdates extends LocalizedActivity {
    /**
     * Preference key for the launch-check switch; an absent key reads as enabled.
     */
    private static final String AUTO = "checkUpdatesOnLaunch";
    /**
     * Request codes that let onActivityResult tell a return from the settings screen apart from a
     * return from the installer.
     */
    private static final int PERMISSION = 61, INSTALL = 62;
    /**
     * A single thread, so check and download tasks run one at a time in submission order;
     * onDestroy interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView status;
    private PlayerRelease release;
    /**
     * File produced by the download step, kept until an install succeeds or the activity finishes;
     * null means nothing is ready to install.
     */
    private File verified;
    private Button action;
    private long installedCode;

    static void open(Context context) {
        context.startActivity(new Intent(context, PlayerUpdates.class));
    }

    static boolean checksOnLaunch(SharedPreferences preferences) {
        return preferences.getBoolean(AUTO, true);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences preferences = getSharedPreferences("library", MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = new LinearLayout(this);
        // Converts 28 density-independent pixels to pixels; e.g. at density 2.0 this is 56 px of
        // padding, and the status text gets half of it, 28 px, above and below.
        int pad = Math.round(28 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.START);
        scroll.addView(column);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setTextSize(26);
        title.setText(R.string.updates);
        column.addView(title);
        // If the app's own package info can't be read, the screen closes, since there is no
        // installed code to compare a release against.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            installedCode = PlayerUpdateClient.code(info);
            TextView version = new TextView(this);
            version.setText(getString(R.string.installed_version, info.versionName));
            column.addView(version);
        } catch (PackageManager.NameNotFoundException error) {
            finish();
            return;
        }

        CheckBox automatic = new CheckBox(this);
        automatic.setText(R.string.auto_update_check);
        automatic.setChecked(checksOnLaunch(preferences));
        // Removing lastUpdateCheck on every toggle makes launchCheckDue see 0 and treat the next
        // launch check as due.
        automatic.setOnCheckedChangeListener((button, checked) ->
                preferences.edit().putBoolean(AUTO, checked).remove("lastUpdateCheck").apply());
        column.addView(automatic);

        status = new TextView(this);
        status.setTextSize(18);
        status.setPadding(0, pad / 2, 0, pad / 2);
        column.addView(status);

        action = new Button(this);
        action.setAllCaps(false);
        column.addView(action);
        // Runs last because busy and show both need status and action to exist.
        check();
    }

    /**
     * Worker results arrive later through runOnUiThread; this guard keeps them from touching a
     * finishing or destroyed activity.
     */
    private boolean active() {
        return !isFinishing() && !isDestroyed();
    }

    private void busy(int text) {
        status.setText(text);
        // Hiding the button while work is pending stops a second task being queued behind the
        // current one.
        action.setVisibility(View.GONE);
    }

    private void show(String text, int button, Runnable task) {
        status.setText(text);
        action.setText(button);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(ignored -> task.run());
        if (hasWindowFocus()) action.requestFocus();
    }

    private void check() {
        busy(R.string.checking);
        worker.execute(() -> {
            try {
                PlayerRelease found = PlayerUpdateClient.check();
                runOnUiThread(() -> {
                    if (!active()) return;
                    release = found;
                    // Equal codes count as current, so only a strictly higher release code offers
                    // a download.
                    if (found.code <= installedCode) {
                        show(getString(R.string.current), R.string.check_again, this::check);
                    } else {
                        // Release notes are chosen by the language of the first configured locale,
                        // e.g. "de" for a German locale.
                        String language = getResources().getConfiguration().getLocales()
                                .get(0).getLanguage();
                        String notes = found.notes(language);
                        show(getString(R.string.available_version, found.name) + "\n" + notes,
                                R.string.download_update, this::download);
                    }
                });
            } catch (Exception error) { fail(error, R.string.check_failed); }
        });
    }

    private void download() {
        busy(R.string.downloading);
        worker.execute(() -> {
            try {
                // Uses the release stored by the check whose button led here.
                File file = PlayerUpdateClient.download(this, release);
                runOnUiThread(() -> {
                    // If the activity went away during the download, the file is deleted here,
                    // because nothing else would install or remove it.
                    if (!active()) { file.delete(); return; }
                    verified = file;
                    show(getString(R.string.ready), R.string.install_update, this::install);
                });
            } catch (Exception error) { fail(error, R.string.download_failed); }
        });
    }

    private void fail(Exception error, int text) {
        Log.w("PlayerUpdate", "Update failed", error);
        // Logs on the worker thread, then, if the activity is still alive, offers a fresh check on
        // the UI thread.
        runOnUiThread(() -> { if (active()) show(getString(text), R.string.check_again, this::check); });
    }

    private void install() {
        // A missing or already removed file restarts from a check instead of launching the
        // installer.
        if (verified == null || !verified.isFile()) { check(); return; }
        // Without permission to install unknown apps, a dialog offers the system settings page for
        // this package; the return arrives as PERMISSION in onActivityResult.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this).setMessage(R.string.allow_install)
                    .setPositiveButton(R.string.open_settings, (ignored, button) -> {
                        try {
                            startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())), PERMISSION);
                        } catch (RuntimeException error) { permissionMissing(); }
                    }).setNegativeButton(android.R.string.cancel, null).show();
            return;
        }
        try {
            // Authority is the package name plus ".updates"; if no provider with that authority
            // covers the file, getUriForFile throws and the installer-missing message is shown.
            Uri apk = FileProvider.getUriForFile(this, getPackageName() + ".updates", verified);
            // The read grant lets the installer open the content URI, and EXTRA_RETURN_RESULT asks
            // it to report back so the INSTALL result arrives.
            Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(apk)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            installer.setClipData(ClipData.newRawUri("APK", apk));
            startActivityForResult(installer, INSTALL);
        } catch (RuntimeException error) {
            show(getString(R.string.installer_missing), R.string.install_update, this::install);
        }
    }

    private void permissionMissing() {
        show(getString(R.string.permission_missing), R.string.install_update, this::install);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Without a downloaded file, neither result has anything to act on.
        if (verified == null) return;
        if (request == PERMISSION) {
            if (getPackageManager().canRequestPackageInstalls()) install();
            else permissionMissing();
        } else if (request == INSTALL) {
            if (result == RESULT_OK) {
                // After a successful install the file is no longer needed and a new check runs.
                verified.delete();
                verified = null;
                check();
            } else show(getString(R.string.installer_closed), R.string.install_update, this::install);
        }
    }

    @Override protected void onDestroy() {
        worker.shutdownNow();
        // The downloaded file is deleted only when the activity is finishing; shutdownNow
        // interrupts a running check or download.
        if (verified != null && isFinishing()) verified.delete();
        super.onDestroy();
    }

    /**
     * A check is due when none was recorded (0 or less), when the clock is behind the stored time,
     * or when at least six hours (21,600,000 ms) have passed; e.g. lastCheck 1,000 and now
     * 21,601,000 is exactly six hours, so a check is due.
     */
    static boolean launchCheckDue(long now, long lastCheck) {
        return lastCheck <= 0 || now < lastCheck ||
                now - lastCheck >= 6L * 60L * 60L * 1000L;
    }

    /** Checks for a newer release when the dashboard gains focus and offers it in a dialog,
     * never while video is playing. */
    static final class LaunchCheck {
        private final Main main;
        /**
         * running blocks a second thread while one is in flight; attempted allows one try per
         * onStart, which resets it.
         */
        private boolean running, attempted;
        /**
         * A newer release found while the dashboard could not show it, kept until a later onFocus
         * in which every condition holds.
         */
        private PlayerRelease pending;

        LaunchCheck(Main owner) { main = owner; }

        void onStart() { attempted = false; }

        void onFocus() {
            // Every condition must hold: alive, focused, launched with ACTION_MAIN, on the
            // dashboard, no video playing, and the switch enabled; otherwise nothing happens and
            // any pending release waits.
            if (main.isDestroyed() || main.isFinishing() || !main.hasWindowFocus() ||
                    !Intent.ACTION_MAIN.equals(main.getIntent().getAction()) ||
                    !main.onDashboard || main.video || !checksOnLaunch(main.db)) return;
            if (pending != null) {
                PlayerRelease release = pending;
                pending = null;
                // Recording the time when the dialog appears means a dismissed offer is not
                // repeated for six hours.
                rememberCheck();
                new AlertDialog.Builder(main).setTitle(
                                main.getString(R.string.available_version, release.name))
                        .setMessage(release.notes(main.getResources().getConfiguration()
                                .getLocales().get(0).getLanguage()))
                        .setPositiveButton(R.string.show_update, (dialog, button) ->
                                PlayerUpdates.open(main))
                        .setNegativeButton(R.string.later_update, null).show();
                return;
            }
            if (running || attempted || !PlayerUpdates.launchCheckDue(
                    System.currentTimeMillis(), main.db.getLong("lastUpdateCheck", 0)))
                return;
            // Both flags are set before the thread starts, so focus events arriving meanwhile
            // return early.
            attempted = true;
            running = true;
            new Thread(() -> {
                try {
                    PlayerRelease release = PlayerUpdateClient.check();
                    long installed = PlayerUpdateClient.code(main.getPackageManager()
                            .getPackageInfo(main.getPackageName(), 0));
                    main.runOnUiThread(() -> {
                        running = false;
                        if (main.isDestroyed() || main.isFinishing()) return;
                        // Only a check that finds nothing newer records its time here; a newer
                        // release is recorded when its dialog is shown.
                        if (release.code <= installed) rememberCheck();
                        else {
                            pending = release;
                            // Re-enters onFocus so the dialog appears at once if the dashboard
                            // still qualifies; otherwise it waits in pending.
                            onFocus();
                        }
                    });
                } catch (Exception error) {
                    Log.d("PlayerUpdate", "Launch check unavailable", error);
                    // attempted stays true, so a failed check is not retried until the next
                    // onStart.
                    main.runOnUiThread(() -> running = false);
                }
            }, "player-update-check").start();
        }

        private void rememberCheck() {
            main.db.edit().putLong("lastUpdateCheck", System.currentTimeMillis()).apply();
        }
    }
}
