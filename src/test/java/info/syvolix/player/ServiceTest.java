/*
 * Tests the player's service features end to end under Robolectric. The update page and the launch
 * prompt run against a local HTTPS server that serves signed release APKs. Other tests cover the
 * diagnostics report's preview, share, save and send, saving a report across recreation, the
 * remote-control provider and the Premium prompt. Servers are opened in try-with-resources so they
 * close when a test ends. Helpers at the bottom build releases, poll the screen and read logs and
 * URIs.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.media3.common.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Services: updates, the launch prompt, diagnostics, remote control, Premium status. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = HostDevices.ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void updatesPageDownloadsNewerReleaseAndStopsAtSignerCheck() throws Exception {
        File folder = temp.newFolder("updates");
        release(folder, 1, "1.0");
        // The server maps the update host name to an UpdateServer over the folder, so each
        // release() call below changes what the next check sees.
        try (StandInHttps https = StandInHttps.serve(Map.of("updates.example", new UpdateServer(folder)))) {
            Main main = PlayerStart.launch(null).get();
            RemoteControl home = new RemoteControl(main, System.out);
            home.command("click Settings");
            home.command("click Updates");
            // The Updates click only records an intent in the shadow, so the test builds the
            // PlayerUpdates activity from that intent itself.
            PlayerUpdates page = Robolectric.buildActivity(PlayerUpdates.class, shadowOf(main).getNextStartedActivity()).setup().get();
            RemoteControl remote = new RemoteControl(page, System.out);
            await(remote, "You have the latest version");
            // Replacing the APK with version 2 and adding an English changelog makes the next
            // check report a newer release, with the changelog text shown after the version line.
            release(folder, 2, "2.0");
            Files.writeString(new File(folder, "changelog-en.txt").toPath(), "Faster start");
            remote.command("click Check again");
            await(remote, "Version 2.0 is available Faster start");
            remote.command("click Download update");
            await(remote, "Download failed");
            // Android's archive check reads package, code and name as the manifest names them, so
            // what refuses the release is the signer check.
            PackageInfo archive = page.getPackageManager().getPackageArchiveInfo(new File(folder, "player.apk").getPath(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            assertEquals("info.syvolix.player 2 2.0", archive.packageName + " " + archive.getLongVersionCode() + " " + archive.versionName);
            // lastUpdateFailure returns the message of the exception that the update code logged
            // with its failure.
            assertEquals("APK identity mismatch", lastUpdateFailure());
            remote.command("click Check again");
            await(remote, "Download update");
            // The APK changes after the manifest was read: same size, other bytes.
            try (RandomAccessFile apk = new RandomAccessFile(new File(folder, "player.apk"), "rw")) {
                apk.seek(apk.length() - 1);
                int last = apk.read();
                apk.seek(apk.length() - 1);
                // XOR with 1 flips only the lowest bit of the final byte (for example 0x4A becomes
                // 0x4B), so the length stays the same and only the hash can differ.
                apk.write(last ^ 1);
            }
            remote.command("click Download update");
            await(remote, "Download failed");
            assertEquals("APK size or SHA-256 mismatch", lastUpdateFailure());
            // A refused download must leave the player-updates cache folder with no files in it.
            assertEquals(0, new File(page.getCacheDir(), "player-updates").list().length);
        }
    }

    @Test
    public void launchPromptOffersNewerReleaseAfterSixHours() throws Exception {
        File folder = temp.newFolder("updates");
        release(folder, 2, "2.0");
        Files.writeString(new File(folder, "changelog-en.txt").toPath(), "Faster start");
        // The preferences are committed before launch so that Main reads them on start; 7 ×
        // 3_600_000 ms is 25_200_000 ms, past the six hours (21_600_000 ms) in the test name.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("library", 0).edit()
                .putBoolean("checkUpdatesOnLaunch", true)
                .putLong("lastUpdateCheck", System.currentTimeMillis() - 7 * 3_600_000L).commit();
        try (StandInHttps https = StandInHttps.serve(Map.of("updates.example", new UpdateServer(folder)))) {
            Main main = PlayerStart.launch(null).get();
            RemoteControl remote = new RemoteControl(main, System.out);
            await(remote, "[dialog] | Version 2.0 is available | Faster start");
            remote.command("click Show");
            assertEquals(PlayerUpdates.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void diagnosticsPreviewSharesSavesAndSendsTheReport() throws Exception {
        ReportServer reports = new ReportServer(temp.newFolder("reports"));
        try (StandInHttps https = StandInHttps.serve(Map.of("reports.example", reports))) {
            Main main = PlayerStart.launch(null).get();
            RemoteControl remote = new RemoteControl(main, System.out);
            remote.command("click Settings");
            remote.command("click Diagnostics");
            await(remote, "Send to developers");
            // Opening Diagnostics writes exactly one report into cache/reports, and the screen
            // must show its text with each newline read as a space.
            File[] written = new File(main.getCacheDir(), "reports").listFiles();
            assertEquals(1, written.length);
            String text = Files.readString(written[0].toPath());
            assertTrue(remote.screen().contains(text.replace('\n', ' ')));

            remote.command("click Share");
            // The started activity carries the real send intent in EXTRA_INTENT; its stream is a
            // reports-provider URI named after the file, with read permission granted to the
            // receiver.
            Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            assertEquals("content://info.syvolix.player.reports/reports/" + written[0].getName(), shared.toString());
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals(text, read(main, shared));

            remote.command("click Save");
            String saved = "Saved to Download/SYVOLIX Player/" + written[0].getName();
            // Saving is checked by its toast, polled at most 200 times at 50 ms, about ten
            // seconds, before the assertion.
            for (int i = 0; i < 200 && !saved.equals(ShadowToast.getTextOfLatestToast()); i++) remote.command("wait 50");
            assertEquals(saved, ShadowToast.getTextOfLatestToast());
            // The saved copy is found in MediaStore Downloads by display name and read back
            // through its id appended to the collection URI.
            try (Cursor row = main.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Downloads._ID}, MediaStore.Downloads.DISPLAY_NAME + "=?",
                    new String[]{written[0].getName()}, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(text, read(main, Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getString(0))));
            }

            // With reports.unavailable(1) set, two sends are made; both recorded attempts must
            // carry the same identifier, the stored report must equal the file text, and the
            // screen must give that identifier as the report's number.
            reports.unavailable(1);
            remote.command("click Send to developers");
            remote.command("click Send to developers");
            await(remote, "Report received");
            List<String> attempts = reports.attempts();
            assertEquals(2, attempts.size());
            assertEquals(attempts.get(0), attempts.get(1));
            assertEquals(text, reports.report(attempts.get(0)));
            assertTrue(remote.screen().contains("Its number is " + attempts.get(0) + "."));
        }
    }

    /** A save through the document picker outlives the activity being recreated. */
    @Test
    public void reportSaveSurvivesRecreation() throws Exception {
        HostDevices.install();
        String name = "SYVOLIX-Player-20250102-030405-0a1b2c3d.txt";
        // The bundle is handed to setup as saved instance state holding only the export file name,
        // so the new activity starts as if it had been recreated mid-save.
        Bundle state = new Bundle();
        state.putString("diagnosticExportFile", name);
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup(state).get();
        File report = new File(new File(main.getCacheDir(), "reports"), name);
        report.getParentFile().mkdirs();
        // The report is written after the activity is built, so onActivityResult must find it
        // through the name restored from the bundle.
        Files.writeString(report.toPath(), "report");
        File chosen = temp.newFile();
        // The picker's answer is delivered directly with a file URI in the temp folder, and that
        // file must end up with the report's content.
        main.onActivityResult(806, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        RemoteControl remote = new RemoteControl(main, System.out);
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) remote.command("wait 50");
        assertEquals("Report saved", ShadowToast.getTextOfLatestToast());
        assertEquals("report", Files.readString(chosen.toPath()));
    }

    @Test
    public void remoteControlAnswersOnlyTheSignedHomeAndControlsPlayback() throws Exception {
        File clip = new File(temp.getRoot(), "clip.mp4");
        // ffmpeg makes a 20-second clip, long enough that a 10-second seek from just past one
        // second stays inside it.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=5",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "20", "-c:v", "libx264",
                "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-g", "5", "-b:v", "20k", "-c:a", "aac", "-b:a", "24k",
                "-ac", "1", "-movflags", "+faststart", clip.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        Main home = PlayerStart.launch(null).get();
        Uri remote = Uri.parse("content://info.syvolix.player.remote");
        // A call through the content resolver comes from the test rather than from the pinned home
        // app, so the provider must refuse it with SecurityException.
        assertThrows(SecurityException.class, () -> home.getContentResolver().call(remote, "command", "pause", null));
        // Behind the pinned-certificate check: the test calls the command method itself.
        RemoteControlProvider provider;
        try (ContentProviderClient client = home.getContentResolver().acquireContentProviderClient(remote)) {
            provider = (RemoteControlProvider) client.getLocalContentProvider();
        }
        // apply is private, so reflection reaches it; before any playback it must answer
        // no_active_playback.
        Method command = RemoteControlProvider.class.getDeclaredMethod("apply", String.class);
        command.setAccessible(true);
        assertEquals("no_active_playback", command.invoke(provider, "pause"));

        Main main = PlayerStart.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4")).get();
        // Waits up to 200 × 50 ms for playback to pass one second.
        for (int i = 0; i < 200 && main.player.getCurrentPosition() < 1000; i++) RemoteControl.waitFor(50);
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        // Pausing first keeps the position still, so the seek can be checked exactly: from 1200 ms
        // the position must then read 11200 ms.
        assertEquals("ok", command.invoke(provider, "pause"));
        assertFalse(main.player.getPlayWhenReady());
        long before = main.player.getCurrentPosition();
        assertEquals("ok", command.invoke(provider, "seek_forward_10"));
        assertEquals(before + 10_000, main.player.getCurrentPosition());
    }

    @Test
    public void premiumStatusAsksToInstallHome() throws Exception {
        Main main = PlayerStart.launch(null).get();
        RemoteControl remote = new RemoteControl(main, System.out);
        remote.command("click Settings");
        remote.command("click Player Premium · Home");
        await(remote, "[dialog] | Player Premium · Home | Install ACME Home 4.0.51 or newer.");
    }

    /** Signs a release APK of the player into FOLDER/player.apk with stubs/release-apk.sh. */
    private static void release(File folder, int code, String name) throws Exception {
        // The CA directory is the parent of the keystore path in the standin.keystore property. It
        // goes to the script with the APK path, version code and name, and any non-zero exit fails
        // the test.
        String ca = new File(System.getProperty("standin.keystore")).getParent();
        Process make = new ProcessBuilder("sh", "stubs/release-apk.sh", new File(folder, "player.apk").getPath(),
                String.valueOf(code), name, ca).inheritIO().start();
        assertEquals(0, make.waitFor());
    }

    /**
     * Polls the screen in 50 ms waits until it contains the text or 20 s (20_000_000_000 ns) pass,
     * then asserts, so a timeout fails with the screen in the message.
     */
    private static void await(RemoteControl remote, String text) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!remote.screen().contains(text) && System.nanoTime() < end) remote.command("wait 50");
        assertTrue(remote.screen(), remote.screen().contains(text));
    }

    /**
     * Scans the PlayerUpdate log and keeps the exception message of the last "Update failed"
     * entry, so after two failures it returns the second; it returns null when none was logged.
     */
    private static String lastUpdateFailure() {
        String failure = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayerUpdate"))
            if (item.msg.equals("Update failed")) failure = item.throwable.getMessage();
        return failure;
    }

    /**
     * Reads the whole stream behind the URI and decodes it as UTF-8.
     */
    private static String read(Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
