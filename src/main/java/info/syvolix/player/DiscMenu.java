/*
 * Runs HDMV disc-menu navigation on top of normal playback. A single-thread worker opens a
 * DiscFile and starts the native menu. A main-thread tick then polls for a command array and an
 * overlay image, and apply turns them into player actions and a bitmap drawn over the video. Only
 * worker tasks touch file, and generation, bumped by stop, lets any callback from an older session
 * drop itself. Results pass through DiscMenuDelivery so they wait while in the background. Key
 * presses and dialog choices become native key commands, and failures hand the disc to the
 * playlist inspector.
 */
package info.syvolix.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DiscMenu {
    private final Main main;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private DiscFile file;
    private String source = "", name = "";
    /**
     * Current disc playlist number, -1 when none has been started.
     */
    private int playlist = -1;
    /**
     * Snapshot taken by each async task and compared on return; stop increments it so older
     * results are ignored.
     */
    private int generation;
    private int bufferWindowMs;
    /**
     * True while a poll is queued or running on the worker, so the tick never queues a second one.
     */
    private boolean busy;
    private ImageView overlay;
    private Bitmap bitmap;
    private long position, lastPosition;
    private boolean still;
    /**
     * Uptime in milliseconds when a timed still ends; 0 means the still waits for a key.
     */
    private long stillUntil;
    private final DiscMenuDelivery delivery = new DiscMenuDelivery();
    private boolean menuVisible, foreground = true;
    /**
     * Pending stream ids to select: audio -1 means none pending; subtitle -2 means none pending
     * and -1 means turn subtitles off.
     */
    private int audioPid = -1, subtitlePid = -2;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active() || !foreground) return;
            // A poll is still running, so retry in 80 ms instead of overlapping it.
            if (busy) { ui.postDelayed(this, 80L); return; }
            if (main.player != null) {
                position = main.player.getCurrentPosition();
                // A jump of more than 2 s between ticks, e.g. 10000 to 15000, ends navigation.
                // Zero lastPosition skips the check right after a new playlist.
                if (Math.abs(position - lastPosition) > 2000L && lastPosition > 0L) {
                    stop(); return;
                }
                lastPosition = position;
            }
            final boolean ended = main.player != null
                    && main.player.getPlaybackState() == Player.STATE_ENDED;
            // A timed still has run out, so it is released with the continue command.
            if (still && stillUntil > 0L && SystemClock.uptimeMillis() >= stillUntil) {
                still = false;
                keyCommand(-1);
            }
            final int expected = generation;
            final long tickPosition = position;
            busy = true;
            worker.execute(() -> {
                try {
                    if (file == null) return;
                    // Runs on the worker; position and the ended flag are copied from the main
                    // thread because the lambda cannot read the player.
                    final long[] event = DiscNative.menuPoll(file.handle, tickPosition, ended);
                    final int[] image = DiscNative.menuImage(file.handle, tickPosition);
                    ui.post(() -> {
                        // Result from a stopped or restarted session; busy was already reset by
                        // stop.
                        if (expected != generation) return;
                        busy = false; delivery.offer(event, image); deliverPending();
                        // The loop ends when inactive or in the background; foreground(true)
                        // restarts it.
                        if (active() && foreground) ui.postDelayed(this, 100L);
                    });
                } catch (Exception | LinkageError e) {
                    ui.post(() -> failed(expected));
                }
            });
        }
    };

    DiscMenu(Main main) { this.main = main; }

    boolean active() { return !source.isEmpty(); }
    int bufferWindowMs() { return active() ? bufferWindowMs : 0; }

    boolean owns(String address) {
        DiscAddress parsed = DiscAddress.parse(address);
        return active() && parsed != null && parsed.source.equals(source);
    }

    void beforePlay(String address) { if (!owns(address)) stop(); }

    /**
     * The actual start runs only through the callback given to requireHdmv.
     */
    void start(String folder, String title) {
        main.homePremium.requireHdmv(() -> startAuthorized(folder, title));
    }

    private void startAuthorized(String folder, String title) {
        stop();
        main.release();
        main.video = false;
        source = folder;
        name = title;
        main.say(main.l("Запуск меню диска…", "Запуск меню диска…",
                "Starting disc menu…"));
        final int expected = generation;
        // Remembered so that a page change while the disc opens stops the menu instead of starting
        // ticks.
        final int currentPage = main.page;
        worker.execute(() -> {
            try {
                file = new DiscFile(main, folder);
                DiscNative.menuStart(file.handle);
                ui.post(() -> {
                    if (expected == generation) {
                        if (main.page == currentPage) tick.run();
                        else stop();
                    }
                });
            } catch (Exception | LinkageError e) { ui.post(() -> failed(expected)); }
        });
    }

    /**
     * Adds a full-screen overlay only when the current URL belongs to this disc, shows the last
     * menu image, and reapplies pending stream choices whenever tracks change.
     */
    void attached() {
        if (!owns(main.url) || main.frame == null) return;
        overlay = new ImageView(main);
        overlay.setScaleType(ImageView.ScaleType.FIT_XY);
        overlay.setFocusable(false);
        main.frame.addView(overlay, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        if (bitmap != null) overlay.setImageBitmap(bitmap);
        main.player.addListener(new Player.Listener() {
            @Override public void onTracksChanged(Tracks tracks) { selectTracks(); }
        });
    }

    void detach() { overlay = null; }

    void foreground(boolean value) {
        foreground = value;
        delivery.foreground(value);
        ui.removeCallbacks(tick);
        // active() is checked again because delivering a bad event calls failed, which stops the
        // menu.
        if (value && active()) { deliverPending(); if (active()) ui.post(tick); }
    }

    private void deliverPending() {
        DiscMenuDelivery.Event event = delivery.take();
        if (event != null) apply(event.commands, event.pixels);
    }

    /**
     * Event layout: [0] playlist to play, [1] seek position in ms, [2] menu visible, [3] still
     * seconds, [4] error flag, [5] audio id, [6] subtitle id, [7] and [8] buffer inputs; negative
     * entries mean no change.
     */
    private void apply(long[] event, int[] pixels) {
        if (event == null || event.length < 6 || event[4] != 0L) { failed(generation); return; }
        if (event[0] >= 0L) {
            playlist = (int) event[0];
            lastPosition = position = 0L;
            still = false;
            stillUntil = 0L;
            // Only SMB sources get a buffer window, computed from [7], [8] and the SMB cache
            // capacity.
            bufferWindowMs = source.startsWith("smb:") && event.length > 8
                    ? DiscBufferWindow.milliseconds(event[7], event[8],
                        DiscSmbAccess.cacheCapacity()) : 0;
            main.initialPosition = 0L;
            main.headers.clear();
            main.subtitle = "";
            main.play(DiscAddress.playlist(source, playlist), name);
        }
        if (event[1] >= 0L && main.player != null) {
            lastPosition = position = event[1];
            main.player.seekTo(position);
        }
        menuVisible = event[2] != 0L;
        // A still already in progress is not restarted; e.g. event[3] = 5 sets the deadline to now
        // + 5000 ms, and 0 waits for a key.
        if (event[3] >= 0L && !still) {
            still = true;
            stillUntil = event[3] == 0L ? 0L
                    : SystemClock.uptimeMillis() + event[3] * 1000L;
        }
        if (event[5] >= 0L) audioPid = (int) event[5];
        // -1 asks for subtitles off; anything below -1 keeps the previous request.
        if (event.length > 6 && event[6] >= -1L) subtitlePid = (int) event[6];
        selectTracks();
        // Pixels are width, height, then width*height ARGB values, e.g. 1920x1080 needs 2073602
        // entries; a wrong length clears the overlay.
        if (pixels != null && pixels.length >= 2) {
            Bitmap next = null;
            int width = pixels[0], height = pixels[1];
            if (width > 0 && height > 0 && pixels.length == 2 + width * height)
                next = Bitmap.createBitmap(pixels, 2, width, width, height,
                        Bitmap.Config.ARGB_8888);
            // The old bitmap is recycled only after the view has switched to the new one.
            Bitmap previous = bitmap;
            bitmap = next;
            if (overlay != null) overlay.setImageBitmap(next);
            if (previous != null) previous.recycle();
        }
    }

    /**
     * A stream id matches a track whose Format id equals it or ends with "/" plus it. The pending
     * id is then reset, so later track changes leave the selection alone.
     */
    private void selectTracks() {
        if (!active() || main.player == null) return;
        TrackSelectionParameters.Builder parameters =
                main.player.getTrackSelectionParameters().buildUpon();
        boolean changed = false;
        if (subtitlePid == -1) {
            parameters.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            subtitlePid = -2;
            changed = true;
        }
        for (Tracks.Group group : main.player.getCurrentTracks().getGroups()) {
            int type = group.getType();
            int wanted = type == C.TRACK_TYPE_AUDIO ? audioPid : type == C.TRACK_TYPE_TEXT
                    ? subtitlePid : -1;
            if (wanted < 0) continue;
            for (int index = 0; index < group.length; index++) {
                String id = group.getTrackFormat(index).id;
                if (id != null && (id.equals(Integer.toString(wanted))
                        || id.endsWith("/" + wanted)) && group.isTrackSupported(index)) {
                    parameters.clearOverridesOfType(type).setTrackTypeDisabled(type, false)
                            .setOverrideForType(new TrackSelectionOverride(
                                    group.getMediaTrackGroup(), index));
                    if (type == C.TRACK_TYPE_AUDIO) audioPid = -1;
                    else subtitlePid = -2;
                    changed = true;
                    break;
                }
            }
        }
        if (changed) main.player.setTrackSelectionParameters(parameters.build());
    }

    boolean key(KeyEvent event) {
        if (!active() || !menuVisible) return false;
        int command = -1, code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_DPAD_UP) command = 12;
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) command = 13;
        else if (code == KeyEvent.KEYCODE_DPAD_LEFT) command = 14;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) command = 15;
        else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) command = 16;
        if (command < 0) return false;
        // Only the first down event sends a command, but up and repeat events are still consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            keyCommand(command);
        return true;
    }

    void controls() {
        if (!active()) return;
        PlaybackDialogs.builder(main).setTitle("Blu-ray · HDMV")
                .setItems(new String[] {
                        main.l("Главное меню диска", "Головне меню диска", "Disc top menu"),
                        main.l("Всплывающее меню", "Спливне меню", "Popup menu"),
                        main.l("Продолжить после стоп-кадра", "Продовжити після стоп-кадру",
                                "Continue after still frame"),
                        main.l("Выйти из меню диска", "Вийти з меню диска", "Leave disc navigation")
                }, (dialog, which) -> {
                    // Items 0 and 1 send top and popup menu commands, item 2 sends continue, and
                    // item 3 leaves navigation.
                    if (which == 3) stop();
                    else keyCommand(which == 0 ? 10 : which == 1 ? 11 : -1);
                }).show();
    }

    /**
     * After the native call, an immediate tick is forced unless a poll is already running, so the
     * menu reacts without waiting 100 ms.
     */
    private void keyCommand(int command) {
        if (command == -1) { still = false; stillUntil = 0L; }
        final int expected = generation;
        worker.execute(() -> {
            if (file == null) return;
            try {
                DiscNative.menuKey(file.handle, command);
            } catch (Exception | LinkageError e) { ui.post(() -> failed(expected)); return; }
            ui.post(() -> {
                if (expected == generation && !busy) {
                    ui.removeCallbacks(tick);
                    ui.post(tick);
                }
            });
        });
    }

    private void failed(int expected) {
        if (expected != generation) return;
        // Copied before stop, which clears both fields.
        String folder = source, title = name;
        stop();
        main.say(main.l("Это меню недоступно. Выберите фильм из списка плейлистов.",
                "Це меню недоступне. Оберіть фільм зі списку відтворення.",
                "This menu is unavailable. Choose a feature from the playlist list."));
        main.discs.inspect(folder, title);
    }

    void stop() {
        main.homePremium.cancelPending();
        // Incremented first so that results already posted by worker tasks are dropped.
        generation++;
        delivery.clear();
        source = ""; playlist = -1; bufferWindowMs = 0; busy = false; menuVisible = false;
        lastPosition = position = 0L; still = false; stillUntil = 0L;
        audioPid = -1; subtitlePid = -2;
        ui.removeCallbacks(tick);
        if (overlay != null) {
            overlay.setImageDrawable(null);
            if (overlay.getParent() instanceof ViewGroup)
                ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
        if (bitmap != null) { bitmap.recycle(); bitmap = null; }
        // Closing is queued behind any native call already on the worker, so the handle is not
        // closed while in use.
        worker.execute(() -> {
            if (file != null) {
                try { file.close(); } catch (Exception ignored) { }
                finally { file = null; }
            }
        });
    }

    /**
     * shutdown still runs tasks already queued, including the close from stop.
     */
    void destroy() { stop(); worker.shutdown(); }
}
