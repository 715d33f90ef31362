/*
 * Shows a progress panel over the player while a torrent-backed stream connects, resumes or seeks,
 * and turns playback errors into a retry dialog. attach builds the panel, registers as a
 * Player.Listener and starts polling for episode file names. Player state callbacks call show and
 * hide. While the panel is visible, tick redraws it every 500 ms and fetches server stats when
 * nextPoll allows. Both polls send the same status request, and replies are posted to the main
 * thread, where each is used only if its Call is still the current pending or filesCall.
 */
package info.syvolix.player;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class TorrPlayback implements Player.Listener {
    /**
     * Replies larger than 1 MiB are ignored rather than parsed.
     */
    private static final int MAX_REPLY = 1_048_576;
    /**
     * Redirects are not followed, and each call has a 3-second overall timeout, so a stalled
     * server fails the poll instead of blocking it.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(3, TimeUnit.SECONDS)
            .build();

    private final Main app;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so removeCallbacks can cancel a queued retry.
     */
    private final Runnable loadFiles = this::pollFiles;
    private TorrStream stream;
    private Request request;
    private Call pending;
    private Call filesCall;
    private Player player;
    private LinearLayout panel;
    private TextView heading;
    private TextView detail;
    private AlertDialog error;
    private TorrStream.Stats stats;
    /**
     * elapsedRealtime before which tick must not start another stats request, and 0 allows one at
     * once.
     */
    private long nextPoll;
    private long openingPosition;
    /**
     * Position of the seek in progress, or -1 when there is none.
     */
    private long seekPosition;
    /**
     * Set on the first ready state. Until then the heading shows opening text, and seeks are
     * ignored.
     */
    private boolean readyOnce;
    private boolean foreground = true;
    private boolean filesKnown;
    private int fileAttempts;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Removing itself first keeps only one tick queued, even when show runs while a tick
            // is already scheduled.
            ui.removeCallbacks(this);
            if (panel == null || panel.getVisibility() != View.VISIBLE) return;
            render();
            // Only one stats request runs at a time.
            if (request != null && pending == null && SystemClock.elapsedRealtime() >= nextPoll) {
                poll();
            }
            ui.postDelayed(this, 500);
        }
    };

    TorrPlayback(Main app) {
        this.app = app;
    }

    /**
     * Asks the torrent server for the episode file names; gives up after four attempts.
     */
    private void pollFiles() {
        // The short-circuit means an attempt is counted only when a call is actually started.
        if (request == null || filesCall != null || fileAttempts++ >= 4) return;
        // The URL and stream are captured now, so a late reply is reported for the media it was
        // requested for.
        String media = app.url;
        TorrStream source = stream;
        Call call = HTTP.newCall(request);
        filesCall = call;
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                filesResult(call, media, Collections.emptyMap());
            }

            @Override public void onResponse(Call call, Response response) {
                Map<String, String> found = Collections.emptyMap();
                try (response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // peekBody reads at most MAX_REPLY + 1 bytes. A copy of that length means
                        // the reply was too big, so it is dropped.
                        ResponseBody body = response.peekBody(MAX_REPLY + 1L);
                        if (body.contentLength() <= MAX_REPLY) {
                            found = source.episodeFiles(body.string());
                        }
                    }
                } catch (Exception ignored) {
                }
                filesResult(call, media, found);
            }
        });
    }

    private void filesResult(Call call, String media, Map<String, String> names) {
        ui.post(() -> {
            // A reply from a cancelled or superseded call is discarded.
            if (call != filesCall) return;
            filesCall = null;
            if (names.isEmpty()) {
                // An empty map, from a failure or from a reply with no names, schedules another
                // try 1.5 s later until the attempts run out.
                ui.postDelayed(loadFiles, 1_500);
            } else {
                filesKnown = true;
                app.sessionTools.torrentFiles(media, names);
            }
        });
    }

    void attach(TorrStream stream, long resumePosition, Map<String, String> headers) {
        if (stream == null) return;
        this.stream = stream;
        try {
            // If the stream cannot build a status request, request stays null and neither poll
            // runs.
            request = stream.statusRequest(headers);
        } catch (IllegalArgumentException e) {
            request = null;
        }
        openingPosition = resumePosition;
        seekPosition = -1;
        readyOnce = false;
        player = app.player;
        player.addListener(this);

        panel = new LinearLayout(app);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(app.dp(24), app.dp(14), app.dp(24), app.dp(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xe91a2431);
        background.setCornerRadius(app.dp(14));
        panel.setBackground(background);

        ProgressBar spinner = new ProgressBar(app);
        panel.addView(spinner, app.dp(30), app.dp(30));
        heading = label(19);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        detail = label(15);

        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        int width = Math.min(app.dp(640), Math.round(screenWidth * 0.9f));
        FrameLayout.LayoutParams layout =
                new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
        app.frame.addView(panel, layout);
        // The panel starts hidden and is shown only while the app is in the foreground.
        panel.setVisibility(View.GONE);
        fileAttempts = 0;
        filesKnown = false;
        // File names are first requested on a later main-thread turn, after attach has returned.
        ui.post(loadFiles);
        if (foreground) show();
    }

    private TextView label(int sp) {
        TextView value = new TextView(app);
        value.setTextColor(0xffeef6ff);
        value.setTextSize(sp);
        value.setGravity(Gravity.CENTER);
        panel.addView(value);
        return value;
    }

    @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                                 Player.PositionInfo newPosition, int reason) {
        // A seek before the first ready state is ignored, so the opening resume text stays.
        if (reason != Player.DISCONTINUITY_REASON_SEEK || !readyOnce) return;
        seekPosition = newPosition.positionMs;
        // Old stats are cleared so the panel does not show figures from before the seek.
        stats = null;
        // If the player is not buffering, the seek has already finished, so the marker is cleared
        // at once.
        if (player.getPlaybackState() == Player.STATE_BUFFERING && foreground) show();
        else seekPosition = -1;
    }

    @Override public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_BUFFERING && foreground) {
            show();
        } else {
            if (state == Player.STATE_READY) {
                // On the first ready state, ask for the file names again if they are still unknown.
                if (!readyOnce && !filesKnown) {
                    // Resets the attempt count and any queued retry, so up to four fresh attempts
                    // start now that the stream plays.
                    fileAttempts = 0;
                    ui.removeCallbacks(loadFiles);
                    ui.post(loadFiles);
                }
                readyOnce = true;
                seekPosition = -1;
            }
            // Any state other than foreground buffering hides the panel, and that includes idle
            // and ended.
            hide();
        }
    }

    void foreground(boolean value) {
        foreground = value;
        if (!value) hide();
        else if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) show();
    }

    private void show() {
        if (panel == null) return;
        panel.setVisibility(View.VISIBLE);
        // Runs tick at once to render and maybe poll, and tick then reschedules itself.
        tick.run();
    }

    private void hide() {
        ui.removeCallbacks(tick);
        // Clearing pending makes any late stats reply fail the check against the current call.
        if (pending != null) pending.cancel();
        pending = null;
        stats = null;
        nextPoll = 0;
        if (panel != null) panel.setVisibility(View.GONE);
    }

    private void poll() {
        Call call = HTTP.newCall(request);
        TorrStream source = stream;
        pending = call;
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) { result(call, null); }

            @Override public void onResponse(Call call, Response response) {
                TorrStream.Stats result = null;
                try (response) {
                    if (response.isSuccessful() && response.body() != null) {
                        ResponseBody body = response.peekBody(MAX_REPLY + 1L);
                        if (body.contentLength() <= MAX_REPLY) {
                            result = source.readStats(body.string());
                        }
                    }
                } catch (Exception ignored) {
                }
                result(call, result);
            }
        });
    }

    private void result(Call call, TorrStream.Stats next) {
        ui.post(() -> {
            if (call != pending) return;
            pending = null;
            stats = next;
            // Waits 3 s after a failed or unreadable reply and 1 s after a good one.
            nextPoll = SystemClock.elapsedRealtime() + (next == null ? 3_000 : 1_000);
            render();
        });
    }

    private void render() {
        // The target is the seek position during a seek, then the opening position until the first
        // ready state, and otherwise -1.
        long target = seekPosition >= 0 ? seekPosition : !readyOnce ? openingPosition : -1;
        // For example, before the first ready state with openingPosition 90,000 the message is the
        // resuming text at 1:30. With openingPosition 0 and no stats yet it is the connecting text
        // without a time.
        int message = seekPosition >= 0 ? R.string.torr_seeking
                : target > 0 ? R.string.torr_resuming
                : !readyOnce && stats == null ? R.string.torr_connecting
                : R.string.torr_buffering;
        // A time is formatted only for a positive target or a seek in progress, so a seek to 0
        // shows 0:00.
        heading.setText(target <= 0 && seekPosition < 0 ? app.getString(message)
                : app.getString(message, time(target)));
        List<String> parts = new ArrayList<>();
        if (stats != null) {
            // Each server state value adds at most one status string, and a value not listed here
            // adds none.
            if (stats.state == 0 || stats.state == 5) {
                parts.add(app.getString(R.string.torr_waiting));
            }
            if (stats.state == 1) parts.add(app.getString(R.string.torr_metadata));
            if (stats.state == 3) parts.add(app.getString(R.string.torr_connected));
            if (stats.state == 2) {
                // A negative percentage is unknown, so the plain preload text is used.
                parts.add(stats.preloadPercent >= 0
                        ? app.getString(R.string.torr_preload_percent, stats.preloadPercent)
                        : app.getString(R.string.torr_preload));
            }
            // Negative peer counts or rates mean not reported, and they are left out.
            if (stats.peers >= 0) parts.add(app.getString(R.string.torr_peers, stats.peers));
            if (stats.bytesPerSecond >= 0) {
                // Shown in MiB/s, so 3,145,728 bytes per second gives 3.0.
                parts.add(app.getString(R.string.torr_rate, stats.bytesPerSecond / (1024d * 1024d)));
            }
        }
        long buffered = player.getTotalBufferedDuration();
        // Buffered milliseconds are shown as seconds, so 4,500 gives 4.5.
        if (buffered > 0) parts.add(app.getString(R.string.torr_buffered, buffered / 1_000d));
        detail.setText(TextUtils.join("  ·  ", parts));
        detail.setVisibility(parts.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static String time(long milliseconds) {
        // Negative input shows 0:00. For example, 3,725,000 ms gives 1:02:05 and 125,000 ms gives
        // 2:05.
        long seconds = Math.max(0, milliseconds) / 1_000;
        return seconds >= 3_600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3_600, seconds / 60 % 60,
                seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    boolean failed(PlaybackException cause) {
        // Returns false when nothing is attached. Otherwise it returns true, including when the
        // activity is finishing and no dialog is shown.
        if (player == null) return false;
        hide();
        if (app.isFinishing() || app.isDestroyed()) return true;
        long resume = player.getCurrentPosition();
        // Before the first ready state, a position of 0 means playback never began, so the retry
        // keeps the opening position.
        if (resume <= 0 && !readyOnce) resume = openingPosition;
        int message = R.string.torr_failed;
        String technical = cause.getErrorCodeName();
        // Walks the cause chain to the first HTTP response-code error. Its code replaces the error
        // code name, and 401/403 or 404/410 select more specific text.
        for (Throwable item = cause; item != null; item = item.getCause()) {
            if (item instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) item).responseCode;
                technical = "HTTP " + code;
                if (code == 401 || code == 403) message = R.string.torr_auth;
                if (code == 404 || code == 410) message = R.string.torr_missing;
                break;
            }
        }
        long position = resume;
        error = PlaybackDialogs.builder(app)
                .setTitle(R.string.torr_error)
                .setMessage(app.getString(message) + "\n" + technical)
                .setPositiveButton(R.string.torr_retry, (dialog, which) -> {
                    // Retry replays the current URL from the saved position.
                    app.initialPosition = position;
                    app.play(app.url, app.title);
                })
                .setNegativeButton(R.string.torr_back, (dialog, which) -> app.onBackPressed())
                .setOnCancelListener(dialog -> app.onBackPressed())
                .show();
        return true;
    }

    void detach() {
        // The queued retry and the in-flight call are cancelled first, so no late file-name result
        // reaches sessionTools.
        ui.removeCallbacks(loadFiles);
        if (filesCall != null) filesCall.cancel();
        filesCall = null;
        hide();
        if (player != null) player.removeListener(this);
        if (error != null) error.dismiss();
        error = null;
        player = null;
        request = null;
        stream = null;
        // With the panel cleared, a tick that is still queued returns at its first check.
        panel = null;
        detail = null;
        heading = null;
    }
}
