/*
 * A content provider that answers a single call method, "command", and only for the package named
 * in HOME whose signing certificate digest equals HOME_CERT; every other caller gets a
 * SecurityException. It turns a command into play, pause or a ten-second seek on the player of the
 * Main activity that is currently resumed, which it learns through activity lifecycle callbacks
 * registered when the provider is created. The player work runs on the main thread while the
 * calling thread waits up to three seconds, and the result string comes back in a Bundle under
 * "status".
 */
package info.syvolix.player;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Player;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RemoteControlProvider extends ContentProvider implements Application.ActivityLifecycleCallbacks {
    private static final String HOME = "info.syvolix.home";
    /**
     * Signature parses the hex text into bytes, which both branches below compare as a SHA-256
     * certificate digest.
     */
    private static final byte[] HOME_CERT = new Signature(
            "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E").toByteArray();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set on resume and cleared on pause or destroy, so it is non-null only while a Main is
     * resumed; the callbacks that write it and apply, which reads it, both run on the main thread.
     */
    private Main active;

    /** Registers for activity lifecycle callbacks to track the resumed player activity. */
    @Override public boolean onCreate() {
        ((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(this);
        return true;
    }

    private boolean trustedCaller() {
        if (!HOME.equals(getCallingPackage())) return false;
        PackageManager packages = getContext().getPackageManager();
        // From API 28 the platform compares the digest; older versions read the signature list and
        // require exactly one signer whose SHA-256 digest matches.
        if (Build.VERSION.SDK_INT >= 28) {
            return packages.hasSigningCertificate(HOME, HOME_CERT,
                    PackageManager.CERT_INPUT_SHA256);
        }
        try {
            PackageInfo info = packages.getPackageInfo(HOME, PackageManager.GET_SIGNATURES);
            return info.signatures != null && info.signatures.length == 1 &&
                    Arrays.equals(HOME_CERT, MessageDigest.getInstance("SHA-256")
                            .digest(info.signatures[0].toByteArray()));
        } catch (Exception error) { return false; }
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!trustedCaller()) throw new SecurityException("Signed Home required");
        if (!"command".equals(method) || arg == null) return reply("unsupported");
        FutureTask<String> task = new FutureTask<>(() -> apply(arg));
        // A call already on the main thread runs the task directly, since posting it and then
        // waiting would block the thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else main.post(task);
        try { return reply(task.get(3, TimeUnit.SECONDS)); }
        catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException ignored) { }
        // Reached on timeout, interruption or an exception from apply; a task not yet run is
        // removed and cancelled, and "unconfirmed" means the command may or may not have taken
        // effect.
        main.removeCallbacks(task);
        task.cancel(false);
        return reply("unconfirmed");
    }

    private String apply(String command) {
        Main player = active;
        // Commands act only on a Main that is showing video and has a player with a current item
        // that is not idle.
        if (player == null || !player.video || player.isFinishing() || player.player == null ||
                player.player.getCurrentMediaItem() == null ||
                player.player.getPlaybackState() == Player.STATE_IDLE)
            return "no_active_playback";
        Player playback = player.player;
        switch (command) {
            case "play":
            case "pause":
                if (!playback.isCommandAvailable(Player.COMMAND_PLAY_PAUSE))
                    return "unsupported";
                if ("play".equals(command)) playback.play();
                else playback.pause();
                return "ok";
            case "seek_back_10":
            case "seek_forward_10":
                if (!playback.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) ||
                        !playback.isCurrentMediaItemSeekable()) return "unsupported";
                player.transport.cancelPreview();
                // Clamped at both ends: a position of 4,000 ms moved back gives -6,000, then 0; a
                // position of 95,000 moved forward with a duration of 100,000 gives 105,000, then
                // 100,000.
                long target = Math.max(0,
                        playback.getCurrentPosition() + ("seek_back_10".equals(command) ? -10_000 : 10_000));
                long duration = playback.getDuration();
                // When the duration is unknown, forward seeks are not clamped.
                if (duration != androidx.media3.common.C.TIME_UNSET) target = Math.min(target, duration);
                playback.seekTo(target);
                return "ok";
            default:
                return "unsupported";
        }
    }

    private static Bundle reply(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("status", value);
        return bundle;
    }

    @Override public void onActivityResumed(Activity activity) {
        if (activity instanceof Main) active = (Main) activity;
    }

    @Override public void onActivityPaused(Activity activity) { if (active == activity) active = null; }
    @Override public void onActivityDestroyed(Activity activity) { if (active == activity) active = null; }
    @Override public void onActivityCreated(Activity a, Bundle s) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle s) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
