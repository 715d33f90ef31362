/*
 * Holds caption groups in a time-ordered map and repaints when the group active at the playback
 * position minus the delay changes. cue adds groups, render shows the floor entry and schedules
 * itself for the next start while playing. The player listener re-renders on play-state or speed
 * changes and empties the map on discontinuities. cue ignores groups until attach sets a player.
 */
package info.syvolix.player;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Keeps emitted cue groups keyed by their start time and renders the one active at the playback
 * position minus the user's synchronization offset.
 */
final class CaptionTiming {
    private final Main main;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::render;
    /**
     * Keys are start times in ms, and each group stays active until the next key.
     */
    private final NavigableMap<Long, CueGroup> events = new TreeMap<>();
    private ExoPlayer player;
    private CueGroup shown;
    private int delay;
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onIsPlayingChanged(boolean isPlaying) { render(); }
        @Override public void onEvents(Player changedPlayer, Player.Events changed) {
            if (changed.contains(Player.EVENT_PLAYBACK_PARAMETERS_CHANGED)) render();
        }
        @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // A discontinuity invalidates every queued cue.
            events.clear();
            shown = null;
            paint(null);
            ui.removeCallbacks(refresh);
        }
    };

    CaptionTiming(Main main) { this.main = main; }

    void attach(ExoPlayer player) { this.player = player; player.addListener(listener); }

    void release() {
        ui.removeCallbacks(refresh);
        if (player != null) player.removeListener(listener);
        player = null;
        events.clear();
        shown = null;
        delay = 0;
    }

    int delay() { return delay; }

    void setDelay(int milliseconds) {
        delay = milliseconds;
        render();
    }

    void cue(CueGroup group) {
        if (player == null) return;
        long now = player.getCurrentPosition();
        // Groups with no time or a negative time start at the current position. Other times are
        // converted from microseconds to ms.
        long key = group.presentationTimeUs == C.TIME_UNSET ? now : group.presentationTimeUs / 1000;
        if (key < 0) key = now;
        events.put(key, group);
        // Keeps the last group starting at or before 5 s ago and drops older ones. At now 20,000
        // with keys 10,000, 14,000 and 16,000, only 10,000 is removed.
        Long keep = events.floorKey(now - 5_000);
        if (keep != null) events.headMap(keep, false).clear();
        render();
    }

    private void render() {
        ui.removeCallbacks(refresh);
        if (player == null) return;
        // A positive delay shows captions later.
        long now = player.getCurrentPosition() - delay;
        Map.Entry<Long, CueGroup> active = events.floorEntry(now);
        CueGroup next = active == null ? null : active.getValue();
        // Reference comparison repaints only when a different group becomes active.
        if (shown != next) {
            shown = next;
            paint(next);
        }
        Long nextKey = events.higherKey(now);
        if (nextKey != null && player.isPlaying()) {
            // The wait is scaled by speed, so 1,000 ms of media at 2.0x waits 500 ms, and it is
            // never shorter than 5 ms.
            long delayMs = (long) Math.ceil((nextKey - now) / player.getPlaybackParameters().speed);
            ui.postDelayed(refresh, Math.max(5, delayMs));
        }
    }

    private void paint(CueGroup group) {
        // Bitmap cues go to the bitmap view; only text cues are joined for the text view.
        if (main.bitmapCaptions != null) main.bitmapCaptions.set(group == null ? Collections.emptyList() : group.cues);
        if (main.sub == null) return;
        StringBuilder text = new StringBuilder();
        if (group != null) {
            for (Cue cue : group.cues) if (cue.text != null) {
                if (text.length() > 0) text.append('\n');
                text.append(cue.text);
            }
        }
        main.sub.setText(text);
        main.styleCaptions();
    }
}
