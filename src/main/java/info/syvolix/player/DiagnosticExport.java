/*
 * Builds a diagnostic report on the activity's io executor, writes it to a cache file and shows a
 * preview dialog offering share, save and upload. Blocking work runs on activity.io, and each
 * result comes back through runOnUiThread, where alive() and the dialog's isShowing() decide
 * whether it is still shown. Saving uses the Downloads collection from API 29 and a document
 * picker before that. The picker path keeps the report in pendingSave, which saveState and
 * restoreState carry across activity recreation and which the activity must route back through
 * onResult.
 */
package info.syvolix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** Preview, share, save and upload flow for the diagnostic report. */
public final class DiagnosticExport {
    /**
     * Adds nothing to FileProvider; share() requests URIs under the authority made of the package
     * name plus .reports.
     */
    public static final class ReportProvider extends FileProvider {}

    /**
     * Request code for the document picker, checked in onResult.
     */
    private static final int CREATE_REPORT = 806;
    /**
     * Bundle key under which saveState stores the pending report's file name.
     */
    private static final String PENDING = "diagnosticExportFile";
    private final Main activity;
    /**
     * Report waiting for the picker's result before API 29; set by save() and cleared in onResult.
     */
    private File pendingSave;

    DiagnosticExport(Main activity) {
        this.activity = activity;
    }

    void show() {
        // The playback snapshot is taken on the calling thread before the background work starts,
        // then passed into collect().
        var playback = DeviceReport.capture(activity);
        var progress = PlaybackDialogs.builder(activity).setTitle(R.string.diag_title)
                .setMessage(R.string.diag_collecting).setNegativeButton(android.R.string.cancel, null).show();
        // If the progress dialog is cancelled, the work still finishes, but its UI callback
        // returns early because the dialog is no longer showing.
        activity.io.execute(() -> {
            try {
                var text = DeviceReport.collect(activity, playback);
                var directory = new File(activity.getCacheDir(), "reports");
                Files.createDirectories(directory.toPath());
                var old = directory.listFiles();
                // Reports older than 24 hours (86,400,000 ms) are deleted before a new one is
                // written.
                long cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
                if (old != null) for (File entry : old) if (entry.isFile() && entry.lastModified() < cutoff)
                    entry.delete();
                var stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
                // The name is the time stamp plus the first eight hex characters of a random UUID,
                // the form restoreState accepts.
                var file = new File(directory, "SYVOLIX-Player-" + stamp + "-" +
                        UUID.randomUUID().toString().substring(0, 8) + ".txt");
                Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
                activity.runOnUiThread(() -> {
                    if (!alive() || !progress.isShowing()) return;
                    progress.dismiss();
                    preview(file, text);
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (!alive() || !progress.isShowing()) return;
                    progress.dismiss();
                    activity.say(activity.getString(R.string.diag_error));
                });
            }
        });
    }

    private boolean alive() {
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    private void preview(File file, String text) {
        // fits() decides whether upload is offered; when it is false, the button shows the
        // too-large text and stays disabled.
        var upload = new ReportUpload(text);
        var content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        var scroll = new ScrollView(activity);
        scroll.setFocusable(true);
        var label = new TextView(activity);
        label.setText(text);
        int pad = activity.dp(16);
        label.setPadding(pad, pad, pad, pad);
        label.setTextSize(15);
        scroll.addView(label);
        // Height 0 with weight 1 gives the scroll view the space left after the upload button, so
        // the button stays on screen for long reports.
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        var upload_button = new Button(activity);
        upload_button.setAllCaps(false);
        upload_button.setText(upload.fits() ? R.string.diag_send : R.string.diag_too_large);
        upload_button.setEnabled(upload.fits());
        content.addView(upload_button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The buttons are created with null listeners and wired after show() below. A listener set
        // on the button itself replaces the default one that would dismiss the dialog, so share
        // and save leave the preview open.
        var dialog = PlaybackDialogs.builder(activity).setTitle(R.string.diag_title).setView(content)
                .setPositiveButton(R.string.diag_share, null)
                .setNeutralButton(R.string.diag_save, null)
                .setNegativeButton(android.R.string.cancel, null).show();
        if (dialog.getWindow() != null) {
            var metrics = activity.getResources().getDisplayMetrics();
            // Sizes the dialog to 90% of the screen in each direction, for example 972 by 1944
            // pixels on a 1080 by 2160 display.
            dialog.getWindow().setLayout(Math.round(metrics.widthPixels * 0.9f),
                    Math.round(metrics.heightPixels * 0.9f));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> share(file));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> save(file));
        // Uploading needs a second confirmation dialog before send() runs.
        upload_button.setOnClickListener(view -> PlaybackDialogs.builder(activity)
                .setTitle(R.string.diag_send).setMessage(R.string.diag_send_confirm)
                .setPositiveButton(R.string.diag_send,
                        (confirmed, which) -> send(upload, upload_button, dialog))
                .setNegativeButton(android.R.string.cancel, null).show());
        // Focus goes to upload when it is available, otherwise to share.
        if (upload_button.isEnabled()) upload_button.requestFocus();
        else dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }

    private void send(ReportUpload upload, Button button, AlertDialog dialog) {
        // Disabled while sending so the same report cannot be sent twice at once.
        button.setEnabled(false);
        button.setText(R.string.diag_sending);
        activity.io.execute(() -> {
            try {
                // Returns the receipt id shown to the user; an IOException lands in the catch
                // below.
                var id = upload.send(ReportUpload.CLIENT);
                activity.runOnUiThread(() -> {
                    if (!alive() || !dialog.isShowing()) return;
                    button.setText(R.string.diag_receipt);
                    button.setEnabled(true);
                    // After a successful upload, the button only reopens the receipt and does not
                    // send again.
                    button.setOnClickListener(view -> receipt(id));
                    receipt(id);
                });
            } catch (IOException ignored) {
                activity.runOnUiThread(() -> {
                    if (!alive() || !dialog.isShowing()) return;
                    // A failure restores the send button so the user can retry.
                    button.setText(R.string.diag_send);
                    button.setEnabled(true);
                    PlaybackDialogs.builder(activity).setTitle(R.string.diag_send)
                            .setMessage(R.string.diag_send_failed)
                            .setPositiveButton(android.R.string.ok, null).show();
                });
            }
        });
    }

    private void receipt(String id) {
        PlaybackDialogs.builder(activity).setTitle(R.string.diag_received)
                .setMessage(activity.getString(R.string.diag_receipt_id, id))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private void share(File file) {
        try {
            // Throws an IllegalArgumentException, caught below, when the file lies outside the
            // paths configured for the authority.
            var uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".reports", file);
            var send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.diag_title))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Attaches the URI as ClipData as well, so the read grant flag applies to it.
            send.setClipData(ClipData.newRawUri(file.getName(), uri));
            // An ActivityNotFoundException from startActivity is also a RuntimeException and
            // reports the share failure.
            activity.startActivity(Intent.createChooser(send,
                    activity.getString(R.string.diag_share)));
        } catch (RuntimeException ignored) {
            activity.say(activity.getString(R.string.diag_share_failed));
        }
    }

    private void save(File file) {
        // MediaStore.Downloads exists from API 29; older versions ask the user for a destination
        // through the document picker, which is answered in onResult.
        if (Build.VERSION.SDK_INT >= 29) activity.io.execute(() -> saveDownload(file));
        else try {
            pendingSave = file;
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
                    .putExtra(Intent.EXTRA_TITLE, file.getName()), CREATE_REPORT);
        } catch (RuntimeException ignored) {
            pendingSave = null;
            activity.say(activity.getString(R.string.diag_save_failed));
        }
    }

    private void saveDownload(File file) {
        Uri uri = null;
        try {
            var values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            values.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/SYVOLIX Player");
            // IS_PENDING 1 keeps the new row hidden from other apps until the copy is complete.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            uri = activity.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // A null insert is treated as a failure so the catch reports it.
            if (uri == null) throw new IOException("insert");
            copy(file, uri);
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            // Publishing must update exactly one row; any other count is a failure, and the row is
            // then deleted.
            if (activity.getContentResolver().update(uri, values, null, null) != 1)
                throw new IOException("publish");
            result(activity.getString(R.string.diag_downloaded,
                    Environment.DIRECTORY_DOWNLOADS + "/SYVOLIX Player/" + file.getName()));
        } catch (Exception ignored) {
            // Removes the partly written row when the insert succeeded but a later step failed.
            if (uri != null) try { activity.getContentResolver().delete(uri, null, null); }
            catch (RuntimeException cleanup) { /* Best-effort partial-file cleanup only. */ }
            result(activity.getString(R.string.diag_save_failed));
        }
    }

    private void copy(File file, Uri uri) throws IOException {
        // Mode w opens for writing; the resolver may return null, which is turned into an
        // IOException.
        try (var output = activity.getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) throw new IOException("open");
            Files.copy(file.toPath(), output);
        }
    }

    private void result(String message) {
        // Callers run on the io executor, so the message is posted to the UI thread and dropped if
        // the activity is finishing or destroyed.
        activity.runOnUiThread(() -> { if (alive()) activity.say(message); });
    }

    /**
     * Returns true whenever the request code is this class's, even if the user cancelled; a cancel
     * or a missing URI saves nothing and shows no message.
     */
    boolean onResult(int request, int result, Intent data) {
        if (request != CREATE_REPORT) return false;
        File source = pendingSave;
        // Cleared before the copy starts so a later result cannot reuse the same file.
        pendingSave = null;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri destination = data.getData();
            activity.io.execute(() -> {
                try {
                    // A null source means no report was remembered, for example after recreation
                    // without restoreState, and is reported as a save failure.
                    if (source == null) throw new IOException("missing report");
                    copy(source, destination);
                    this.result(activity.getString(R.string.diag_saved));
                } catch (Exception ignored) {
                    this.result(activity.getString(R.string.diag_save_failed));
                }
            });
        }
        return true;
    }

    void saveState(Bundle state) {
        // Only the file name is stored; restoreState rebuilds the path.
        if (pendingSave != null) state.putString(PENDING, pendingSave.getName());
    }

    void restoreState(Bundle state) {
        String name = state == null ? null : state.getString(PENDING);
        // Only names in the form show() generates are accepted, and the file is always placed in
        // the cache reports directory, so a restored name cannot point elsewhere.
        if (name != null && name.matches(
                "SYVOLIX-Player-[0-9]{8}-[0-9]{6}-[a-f0-9]{8}\\.txt"))
            pendingSave = new File(new File(activity.getCacheDir(), "reports"), name);
    }
}
