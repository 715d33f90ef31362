/*
 * Builds and drives the on-screen transport controls for video playback. A top header holds the
 * title, a format summary, the remaining time and an optional clock. A bottom panel holds the
 * buttons, a 0–1000 timeline and a floating frame preview. attach creates the views, a
 * MediaSession and a player listener, then starts a half-second tick that refreshes text and
 * progress and checks for stalled video; detach releases them, and attach calls it first. Timeline
 * seeking from D-pad, media rewind/fast-forward or touch only moves a preview position and
 * thumbnail; the player seeks when confirmPreview runs. All timers share one main-looper Handler.
 */
package info.syvolix.player;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DecoderCounters;

import java.util.Date;
import java.util.Locale;

final class TransportBar {

    /**
     * Preference key for the auto-confirm delay in milliseconds; 0 means a previewed seek waits
     * for OK or a click on the preview.
     */
    static final String AUTO_CONFIRM = "seek.autoConfirmMs";
    /**
     * Used wherever the preference is read with no stored value, so auto-confirm is on at 1.2 s by
     * default.
     */
    static final int DEFAULT_AUTO_CONFIRM_MS = 1200;

    /**
     * Seek step sizes, indexed by the "seekIndex" preference through stepMs, which falls back to
     * index 1 (10 s) for a missing or out-of-range index.
     */
    private static final int[] STEPS_MS = {5000, 10000, 30000, 60000};
    private final Main host;
    /**
     * All delayed work (auto-confirm, auto-hide, feedback hiding, the tick) runs on the main
     * looper, so it can touch views directly and be cancelled by removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so scheduleConfirm, the touch listener, cancelPreview and detach can
     * remove exactly the pending callback with removeCallbacks.
     */
    private final Runnable autoConfirm = this::autoConfirmPending;
    /**
     * Null-checked because detach clears seekFeedback while this runnable may still be queued or
     * called through cancelPreview.
     */
    private final Runnable hideFeedback = () -> {
        if (this.seekFeedback != null) this.seekFeedback.setVisibility(View.GONE);
    };
    private LinearLayout panel;
    private LinearLayout header;
    private LinearLayout titleBlock;
    private SeekBar seekBar;
    private FrameLayout preview;
    private ImageView previewImage;
    private TextView previewTime, previewStatus, title, formats, time, end;
    private TextView focusedAction, seekFeedback;
    private TextClock wallClock;
    private ImageButton playButton, rewindButton, forwardButton, previousButton, nextButton;
    private MediaSession mediaSession;
    private Player observedPlayer;
    private Player.Listener playbackListener;
    private SeekFrames frames;
    private PlaybackTitleArt titleArt;
    private DataSource.Factory sourceFactory;
    /**
     * scrubbing is true while a preview position is held and not yet applied; touching is true
     * between the seek bar's touch start and stop; recovered limits the stalled-video reopen to
     * once per attach; openingWithOk swallows the key-up of the OK press that opened the panel.
     */
    private boolean scrubbing, touching, recovered, lastPlaying, previewMoved, openingWithOk;
    /**
     * previewPosition is the pending seek target; scrubStart is the player position when the
     * preview began; lastStep is the signed distance shown in the feedback box; shownPosition is
     * the position of the frame on screen, or -1 when none is shown.
     */
    private long scrubStart, lastStep, previewPosition, shownPosition = -1;
    /**
     * Elapsed-realtime time of the last observed rendered-frame change; 0 after detach makes
     * monitorVideo take a fresh baseline.
     */
    private long lastFrameAt;
    /**
     * Rendered output buffer count seen by the last monitorVideo pass; -1 guarantees the first
     * real count differs and starts the timer.
     */
    private int renderedFrames = -1;
    /**
     * Held as a field so scheduleHide and select can cancel the pending auto-hide by identity.
     */
    private final Runnable hide = this::hidePanel;
    /**
     * Refresh loop started by attach and repeated every 500 ms, updating progress, time texts,
     * button state and the stalled-video check.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning here does not reschedule, so the loop stops after detach or player loss
            // until attach calls tick.run again.
            if (host.player == null || panel == null) return;
            monitorVideo();
            long position = host.player.getCurrentPosition();
            long duration = host.player.getDuration();
            // Seeking is allowed only for a known positive duration on a seekable item; losing
            // seekability mid-preview drops the preview on the next line.
            seekBar.setEnabled(duration > 0 && host.player.isCurrentMediaItemSeekable());
            if (scrubbing && !seekBar.isEnabled()) cancelPreview();
            if (!scrubbing) {
                // Progress is per mille of the duration: 30000 ms of 120000 ms gives 250. While
                // scrubbing, the bar shows the preview target instead.
                seekBar.setProgress(duration > 0
                        ? (int) Math.min(1000, position * 1000 / duration) : 0);
            }
            // While the feedback box is visible its position and remaining text follow the preview
            // target during scrubbing, and the live position otherwise.
            if (seekFeedback.getVisibility() == View.VISIBLE) {
                updateFeedback(scrubbing ? previewPosition : position, duration);
            }
            // Texts are compared before setText throughout the tick to avoid relayout every 500 ms
            // when nothing changed.
            String values = time(position) + "   /   " + time(duration);
            if (!TextUtils.equals(time.getText(), values)) time.setText(values);
            if (panel.getVisibility() == View.VISIBLE) {
                // Uses playWhenReady rather than isPlaying, so buffering still counts as playing;
                // updateToggle runs only when this differs from the cached lastPlaying.
                boolean isPlaying = host.player.getPlayWhenReady() && !host.finished;
                if (isPlaying != lastPlaying) updateToggle();
                // The step preference can change while the panel is open, so the rewind and
                // forward labels are rebuilt when the forward label no longer matches the current
                // step.
                String seconds = stepMs() / 1000 + host.l(" с", " с", " s");
                boolean contentChanged =
                        !TextUtils.equals(forwardButton.getContentDescription(), "+" + seconds);
                if (contentChanged) {
                    rewindButton.setContentDescription("−" + seconds);
                    forwardButton.setContentDescription("+" + seconds);
                }
                // The status line names the focused button, the timeline hint when the seek bar
                // has focus, and the play button's label when focus is elsewhere or absent.
                View current = panel.findFocus();
                CharSequence focusedTitle = current instanceof ImageButton
                        ? current.getContentDescription()
                        : (current == seekBar ? seekBar.getContentDescription()
                        : playButton.getContentDescription());
                if (!TextUtils.equals(focusedAction.getText(), focusedTitle)) {
                    focusedAction.setText(focusedTitle);
                }
                rewindButton.setEnabled(seekBar.isEnabled());
                forwardButton.setEnabled(seekBar.isEnabled());
                String summary = host.display.transportSummary();
                if (!TextUtils.equals(formats.getText(), summary)) formats.setText(summary);
                // Remaining time and end clock are shown only for a known duration on non-live
                // items; otherwise the text is cleared once.
                if (duration > 0 && !host.player.isCurrentMediaItemLive()) {
                    long remaining = Math.max(0, duration - position);
                    // Remaining time is divided by playback speed: 600000 ms left at speed 1.5
                    // gives 400000 ms added to the current wall-clock time, formatted with the
                    // system 12/24-hour setting.
                    long finish = System.currentTimeMillis()
                            + (long) (remaining / host.player.getPlaybackParameters().speed);
                    String remainingText = host.l("До конца", "До кінця", "Remaining")
                            + "  " + time(remaining) + "   ·   "
                            + host.l("Конец в", "Завершення о", "Ends at")
                            + " " + DateFormat.getTimeFormat(host).format(new Date(finish));
                    if (!TextUtils.equals(end.getText(), remainingText)) end.setText(remainingText);
                } else if (end.length() > 0) {
                    end.setText("");
                }
            }
            handler.postDelayed(this, 500);
        }
    };

    TransportBar(Main host) {
        this.host = host;
    }

    /**
     * Auto-confirm fires from the handler, so it is skipped while a finger is on the bar and when
     * the player has been replaced since attach.
     */
    private void autoConfirmPending() {
        if (!touching && host.player == observedPlayer) confirmPreview();
    }

    /**
     * Offers four confirmation modes mapped to 0, 700, 1200 and 2000 ms. Any other stored value
     * leaves the first entry (OK) selected.
     */
    void confirmationSettings() {
        String[] values = {"OK",
                host.l("Авто · 0,7 с", "Авто · 0,7 с", "Auto · 0.7 s"),
                host.l("Авто · 1,2 с", "Авто · 1,2 с", "Auto · 1.2 s"),
                host.l("Авто · 2 с", "Авто · 2 с", "Auto · 2 s")};
        int[] milliseconds = {0, 700, 1200, 2000};
        int selected = 0;
        for (int index = 0; index < milliseconds.length; index++) {
            if (milliseconds[index]
                    == host.db.getInt(AUTO_CONFIRM, DEFAULT_AUTO_CONFIRM_MS)) {
                selected = index;
            }
        }
        // Picking a mode cancels any preview in progress, so a pending auto-confirm timer never
        // runs with the old delay.
        host.choice(host.l("Подтверждение перемотки",
                "Підтвердження перемотування", "Confirm seek"), values, selected, which -> {
                    cancelPreview();
                    host.db.edit().putInt(AUTO_CONFIRM, milliseconds[which]).apply();
                });
    }

    /**
     * Hint appended to the preview time text, reflecting whether auto-confirm is enabled.
     */
    private String confirmationHint() {
        return host.db.getInt(AUTO_CONFIRM, DEFAULT_AUTO_CONFIRM_MS) > 0
                ? host.l("Авто / OK", "Авто / OK", "Auto / OK")
                : host.l("OK — перейти", "OK — перейти", "OK — seek");
    }

    /**
     * Each call restarts the timer, so the seek applies only after the user stops changing the
     * target. It is armed only while a preview exists, the target has moved from where the preview
     * started, and no touch is active.
     */
    private void scheduleConfirm() {
        handler.removeCallbacks(autoConfirm);
        int delay = host.db.getInt(AUTO_CONFIRM, DEFAULT_AUTO_CONFIRM_MS);
        if (delay > 0 && scrubbing && previewMoved && !touching) {
            // The delay is clamped to 500–5000 ms: 700 stays 700, a stored 100 would become 500.
            handler.postDelayed(autoConfirm, Math.max(500, Math.min(5000, delay)));
        }
    }

    /**
     * Going to the background drops any unconfirmed preview; the session's active flag follows the
     * foreground state.
     */
    void foreground(boolean active) {
        if (!active) {
            cancelPreview();
        }
        if (mediaSession != null) {
            mediaSession.setActive(active);
        }
    }

    /**
     * Enables previous/next by whether a neighbouring file exists, then republishes the session
     * state so the skip actions match the buttons.
     */
    void refreshQueue() {
        if (previousButton == null || nextButton == null) return;
        previousButton.setEnabled(host.sessionTools.neighbour(-1) != null);
        nextButton.setEnabled(host.sessionTools.neighbour(1) != null);
        updateMediaState();
    }

    /**
     * Publishes the allowed actions and state to the MediaSession. Skip actions mirror the enabled
     * state of the previous/next buttons, and rewind/fast-forward are offered only when canPreview
     * holds.
     */
    private void updateMediaState() {
        if (mediaSession == null || observedPlayer == null) return;
        boolean playing = observedPlayer.isPlaying();
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE;
        if (previousButton.isEnabled()) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        if (nextButton.isEnabled()) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        if (canPreview()) {
            actions |= PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND;
        }
        // Paused state reports speed 0 so controllers do not extrapolate the position forward.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        observedPlayer.getCurrentPosition(),
                        playing ? observedPlayer.getPlaybackParameters().speed : 0)
                .build());
    }

    /**
     * Creates the session with the item title as metadata. The caller must set observedPlayer
     * first, because updateMediaState returns early without it.
     */
    private void attachMediaSession() {
        mediaSession = new MediaSession(host, "SYVOLIX Player");
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, host.title).build());
        // Callbacks are delivered on the main-looper handler, matching the thread that owns the
        // player and views.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                // Play toggles only when paused or finished, so a play command during playback
                // never pauses; togglePlayback restarts a finished item from 0.
                if (!host.player.getPlayWhenReady() || host.finished) togglePlayback();
                show();
            }

            @Override
            public void onPause() {
                host.player.pause();
                show();
            }

            @Override
            public void onSkipToNext() {
                host.sessionTools.skipFile(1);
                show();
            }

            @Override
            public void onSkipToPrevious() {
                host.sessionTools.skipFile(-1);
                show();
            }

            @Override
            public void onFastForward() {
                seekStep(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
            }

            @Override
            public void onRewind() {
                seekStep(KeyEvent.KEYCODE_MEDIA_REWIND);
            }
        }, handler);
        // The state is published before activation so controllers see the right actions and
        // position from the start.
        updateMediaState();
        mediaSession.setActive(true);
    }

    // Reopens the current item once when playback runs but no video frame
    // has been rendered for 12 seconds.
    private void monitorVideo() {
        // Counters and format are null when no video renderer is active, which leaves the check
        // idle.
        DecoderCounters counters = host.player.getVideoDecoderCounters();
        Format format = host.player.getVideoFormat();
        long now = SystemClock.elapsedRealtime();
        // Any condition where missing frames are expected (paused, loading, not seekable, under 2
        // s buffered, or a frame rate below 8) restarts the 12-second window instead of counting
        // toward a stall.
        if (recovered || counters == null || format == null || !host.player.isPlaying()
                || host.player.isLoading() || !host.player.isCurrentMediaItemSeekable()
                || host.player.getTotalBufferedDuration() < 2000
                || (format.frameRate > 0 && format.frameRate < 8)) {
            lastFrameAt = now;
            return;
        }
        // ensureUpdated makes the counters read here current before renderedOutputBufferCount is
        // compared.
        counters.ensureUpdated();
        int frames = counters.renderedOutputBufferCount;
        // Any new rendered frame, or a 0 timestamp after detach, resets the baseline; only an
        // unchanged count ages toward the threshold.
        if (frames != renderedFrames || lastFrameAt == 0) {
            renderedFrames = frames;
            lastFrameAt = now;
            return;
        }
        // A count of 0 means nothing has rendered yet, which is not treated as a stall; only
        // output that stopped after starting triggers the reopen.
        if (frames != 0 && now - lastFrameAt >= 12000) {
            MediaItem item = host.player.getCurrentMediaItem();
            if (item == null) return;
            // Set before reopening so a stall that persists after the reopen cannot trigger
            // another; detach clears it.
            recovered = true;
            long position = host.player.getCurrentPosition();
            Log.w("TZPlayer", "Stalled video output, reopening once at " + position);
            host.say(host.l("Восстанавливаю изображение",
                    "Відновлюю зображення", "Recovering video output"));
            // Stop, set the same item at the saved position, prepare and play: a full reload of
            // the pipeline at the same point.
            host.player.stop();
            host.player.setMediaItem(item, position);
            host.player.prepare();
            host.player.play();
        }
    }

    /**
     * Runs from the auto-hide timer. Focus returns to the host frame so later keys reach it
     * instead of a hidden button.
     */
    private void hidePanel() {
        if (panel == null) return;
        panel.setVisibility(View.GONE);
        header.setVisibility(View.GONE);
        host.frame.requestFocusFromTouch();
        host.frame.invalidate();
    }

    /**
     * Formats milliseconds as m:ss below one hour and h:mm:ss from one hour: 65000 gives "1:05",
     * 3725000 gives "1:02:05", and any negative value gives "—".
     */
    static String time(long milliseconds) {
        if (milliseconds < 0) return "—";
        long total = milliseconds / 1000;
        return total >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d",
                total / 3600, (total / 60) % 60, total % 60)
                : String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /**
     * Clamps a target into [0, duration]: -3000 with duration 90000 gives 0, and 95000 gives
     * 90000. A negative duration (unknown) only floors the value at 0.
     */
    static long seekTarget(long requested, long duration) {
        return Math.max(0, duration >= 0 ? Math.min(requested, duration) : requested);
    }

    /**
     * Formats a signed step in whole seconds, rounding: 90000 gives "+1 min 30 s", -5000 gives "−5
     * s", 120000 gives "+2 min", and 400 rounds to "0 s" with no sign.
     */
    static String stepText(long milliseconds, String minutes, String seconds) {
        long total = Math.round(Math.abs(milliseconds) / 1000.0);
        String sign = total == 0 ? "" : (milliseconds > 0 ? "+" : "−");
        if (total < 60) return sign + total + " " + seconds;
        String result = sign + total / 60 + " " + minutes;
        long rest = total % 60;
        return rest == 0 ? result : result + " " + rest + " " + seconds;
    }

    /**
     * Fills the feedback box with the last step, the target and the remaining time.
     */
    private void updateFeedback(long target, long duration) {
        // A target within a millisecond of the end is shown as the end.
        if (duration >= 0 && target >= duration - 1) target = duration;
        // Remaining time works on whole seconds of each value: duration 125400 and target 60900
        // give 125 − 60 = 65 s, shown as "1:05". An unknown duration gives -1, shown as "—".
        long remaining = duration < 0
                ? -1 : (duration / 1000 - target / 1000) * 1000L;
        String text = host.l("Шаг", "Крок", "Step") + "  "
                + stepText(lastStep, host.l("мин", "хв", "min"),
                host.l("с", "с", "s"))
                + "\n" + host.l("Позиция", "Позиція", "Position") + "  "
                + time(target) + "     "
                + host.l("Осталось", "Залишилось", "Remaining")
                + "  " + time(remaining);
        if (!TextUtils.equals(seekFeedback.getText(), text)) seekFeedback.setText(text);
    }

    /**
     * Records the step as the signed distance from the previous position, so a clamped target
     * shows the real distance moved, not the nominal step.
     */
    private void showFeedback(long previous, long target, long duration) {
        lastStep = target - previous;
        updateFeedback(target, duration);
        seekFeedback.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideFeedback);
        // The box hides itself 3 s after a direct jump, but stays up while a preview is active;
        // cancelPreview hides it.
        if (!scrubbing) handler.postDelayed(hideFeedback, 3000);
    }

    /**
     * Tells the caller whether a key belongs to timeline seeking. Media rewind and fast-forward
     * are always claimed once the bar is attached.
     */
    boolean handlesSeekKey(int code) {
        if (panel == null) return false;
        if (code == KeyEvent.KEYCODE_MEDIA_REWIND
                || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) return true;
        // While focus is on a transport button, horizontal movement belongs to
        // Android's focus navigation. Left/Right are accepted only when they
        // belong to the timeline or the panel is hidden or unfocused.
        return (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                && (seekBar.hasFocus() || panel.getVisibility() != View.VISIBLE
                || !panel.hasFocus());
    }

    /**
     * Moves the preview by one step instead of seeking. Repeated presses build on the pending
     * target: from 60000 ms with a 10 s step, three right presses preview 90000 ms and the player
     * stays put until confirmed.
     */
    void seekStep(int code) {
        if (!canPreview()) return;
        focusBar();
        int sign = code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
        // The base is the pending preview position while scrubbing, so steps accumulate; otherwise
        // it is the live position.
        long base = scrubbing ? previewPosition : host.player.getCurrentPosition();
        long target = seekTarget(base + sign * (long) stepMs(), host.player.getDuration());
        select(base, target);
    }

    /**
     * Required before any preview or step: divisions by the duration later assume it is positive.
     */
    private boolean canPreview() {
        return host.player != null && host.player.isCurrentMediaItemSeekable()
                && host.player.getDuration() > 0;
    }

    /**
     * Starts or moves the preview to target. previous is the point the step is measured from for
     * the feedback text. Callers check canPreview first, so duration is positive here.
     */
    private void select(long previous, long target) {
        long duration = host.player.getDuration();
        // changed is false only when an active preview is asked for the same target, which skips
        // the frame request below while still refreshing the texts and position.
        boolean changed = !scrubbing || previewPosition != target;
        // scrubStart and previewMoved are reset only when a new preview begins, so they describe
        // the whole preview session.
        if (!scrubbing) {
            scrubStart = host.player.getCurrentPosition();
            previewMoved = false;
        }
        scrubbing = true;
        // Sticky within a preview: once the target differs from its base, auto-confirm stays
        // eligible even if later steps return to the start.
        previewMoved |= target != previous;
        previewPosition = target;
        scheduleConfirm();
        handler.removeCallbacks(hide);
        // Bar progress follows the target: 45000 ms of 180000 ms on a 1000-step bar gives 250.
        seekBar.setProgress((int) (seekBar.getMax() * target / duration));
        showFeedback(previous, target, duration);
        preview.setVisibility(View.VISIBLE);
        previewTime.setText(time(target) + " · " + confirmationHint());
        positionPreview();
        if (!changed) return;
        // Until the new frame arrives, the box shows "…" when no frame has been shown yet, or "≈"
        // with the time of the frame still displayed.
        if (shownPosition < 0) {
            previewStatus.setVisibility(View.VISIBLE);
            previewStatus.setText("…");
        } else {
            showIntermediate(shownPosition);
        }
        MediaItem item = host.player.getCurrentMediaItem();
        // Thumbnails are requested only for items with a local configuration and no DRM
        // configuration; other items go straight to "Frame unavailable".
        if (item != null && item.localConfiguration != null
                && item.localConfiguration.drmConfiguration == null) {
            if (frames == null) {
                frames = new SeekFrames(host, item.localConfiguration.uri,
                        sourceFactory, host.player.getVideoFormat());
            }
            // The request is clamped to duration − 1 so a target at the very end asks for a frame
            // that exists. SeekFrames is created lazily and reused across previews of the same
            // attach.
            frames.request(Math.min(target, duration - 1), this::frameReady);
            return;
        }
        frameReady(target, null, false);
    }

    /**
     * Receives a preview frame, or null when none is available. exactFrame false means the image
     * is the closest frame the decoder produced rather than one at the requested time.
     */
    private void frameReady(long position, Bitmap image, boolean exactFrame) {
        // Drops results that arrive after the preview ended, after detach, or after the player was
        // replaced.
        if (!scrubbing || previewImage == null || host.player != observedPlayer) return;
        previewImage.setImageBitmap(image);
        shownPosition = image == null ? -1 : position;
        long requested = Math.min(previewPosition, host.player.getDuration() - 1);
        // The "≈ " marker flags an approximate frame returned for the current request; it is
        // compared with the same duration − 1 clamp used in the request.
        String marker = position == requested && !exactFrame && image != null ? "≈ " : "";
        previewTime.setText(marker + time(previewPosition)
                + " · " + confirmationHint());
        if (image == null) previewStatus.setText(
                host.l("Кадр недоступен", "Кадр недоступний", "Frame unavailable"));
        previewStatus.setVisibility(image == null ? View.VISIBLE : View.GONE);
        // A frame for an older request is still shown, labelled with its own time, while the newer
        // request is pending.
        if (image != null && position != requested) {
            showIntermediate(position);
        }
    }

    private void showIntermediate(long position) {
        previewStatus.setText("≈ " + time(position));
        previewStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Places the preview above the seek bar, centered on the thumb. For a 1000 px bar with 12 px
     * padding each side, usable width is 976 px, so progress 250 puts the center 244 px past the
     * left padding.
     */
    private void positionPreview() {
        int width = preview.getLayoutParams().width;
        int height = preview.getLayoutParams().height;
        int usableWidth = seekBar.getWidth() - seekBar.getPaddingLeft()
                - seekBar.getPaddingRight();
        float fraction = (float) seekBar.getProgress() / seekBar.getMax();
        // In right-to-left layouts progress grows from the right, so the fraction is mirrored.
        if (seekBar.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) fraction = 1 - fraction;
        float targetCenter = panel.getX() + seekBar.getX() + seekBar.getPaddingLeft()
                + usableWidth * fraction;
        // The left edge is clamped between the panel's left padding and the frame width minus the
        // right padding and the box width, keeping the box on screen near either end.
        float left = Math.max(panel.getPaddingLeft(),
                Math.min(targetCenter - width / 2f,
                        host.frame.getWidth() - panel.getPaddingRight() - width));
        preview.setX(left);
        // Sits 4 dp above the panel, but never above the top of the frame.
        preview.setY(Math.max(0, panel.getTop() - height - host.dp(4)));
    }

    /**
     * Drops the pending preview without seeking and returns whether one was active. The
     * auto-confirm timer is cleared even when no preview exists.
     */
    boolean cancelPreview() {
        handler.removeCallbacks(autoConfirm);
        if (!scrubbing) return false;
        scrubbing = false;
        if (frames != null) frames.idle();
        shownPosition = -1;
        previewImage.setImageDrawable(null);
        preview.setVisibility(View.GONE);
        hideFeedback.run();
        // The bar returns to the live position; the guard keeps the division by duration positive.
        if (canPreview()) {
            seekBar.setProgress((int) (host.player.getCurrentPosition()
                    * seekBar.getMax() / host.player.getDuration()));
        }
        // Showing the panel also reschedules auto-hide, which scheduleHide suppresses while
        // scrubbing was true.
        show();
        return true;
    }

    /**
     * Applies the preview: seeks to the target when the item is still seekable, then clears the
     * preview state through cancelPreview.
     */
    private void confirmPreview() {
        if (!scrubbing) return;
        long target = previewPosition;
        if (canPreview()) host.player.seekTo(target);
        cancelPreview();
    }

    /**
     * Handles OK/Enter for the panel and returns whether the key was consumed. Actions run on
     * key-up that was not cancelled, so a long press or focus change between down and up does
     * nothing.
     */
    boolean confirmKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER
                && code != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
        if (panel == null) return false;
        // With the panel open, OK confirms a preview when scrubbing or on the timeline, and
        // otherwise clicks the focused button, or play when focus is elsewhere.
        if (!openingWithOk && panel.getVisibility() == View.VISIBLE) {
            if (scrubbing || seekBar.hasFocus()) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    confirmPreview();
                }
            } else {
                View current = panel.findFocus();
                ImageButton action = current instanceof ImageButton
                        ? (ImageButton) current : playButton;
                // Focus is requested from touch before the click so the clicked button is also the
                // focused one shown in the status line.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled() && action.isEnabled()) {
                    action.requestFocusFromTouch();
                    action.performClick();
                }
            }
            return true;
        }
        // With the panel hidden, the key-down opens it and sets openingWithOk; the matching key-up
        // reaches this branch and only clears the flag, so the opening press never also clicks
        // play.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            openingWithOk = true;
            show();
            playButton.requestFocusFromTouch();
        } else openingWithOk = false;
        return true;
    }

    /**
     * Single-line white label that ends with an ellipsis when too long; the size is in scaled
     * pixels.
     */
    private TextView label(String text, int size) {
        TextView view = new TextView(host);
        view.setTextColor(Color.WHITE);
        view.setText(text);
        view.setTextSize(size);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Rounded background with a 24 dp radius; a stroke colour of 0 means no border.
     */
    private GradientDrawable pill(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(host.dp(24));
        drawable.setColor(fill);
        if (stroke != 0) drawable.setStroke(host.dp(2), stroke);
        return drawable;
    }

    /**
     * Adds one transport button to row and returns it. The content description doubles as the text
     * shown in the status line when the button is focused.
     */
    private ImageButton action(LinearLayout row, int icon, String label, Runnable runnable) {
        ImageButton button = new ImageButton(host);
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(label);
        button.setFocusable(true);
        // StateListDrawable uses the first matching state, so disabled is listed before focused
        // and pressed, and the empty state set is the fallback.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled},
                pill(0x44293440, 0));
        background.addState(new int[]{android.R.attr.state_focused},
                pill(0xff0c6377, 0xff8af3ff));
        background.addState(new int[]{android.R.attr.state_pressed},
                pill(0xff16697b, 0));
        background.addState(new int[]{}, pill(0xe127303e, 0));
        button.setBackground(background);
        // The icon is tinted grey when disabled and near-white in every other state.
        button.setImageTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled},
                        new int[]{}},
                new int[]{0xff68717e, 0xfff1f9ff}));
        // Focusing a button updates the status line and restarts the auto-hide timer, so
        // navigating keeps the panel open.
        button.setOnFocusChangeListener((view, focused) -> {
            if (focused && focusedAction != null) {
                focusedAction.setText(button.getContentDescription());
                scheduleHide();
            }
        });
        // Any button press first drops an unconfirmed preview, then runs the action and keeps the
        // panel visible.
        button.setOnClickListener(view -> {
            cancelPreview();
            runnable.run();
            show();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                host.dp(46), host.dp(40));
        params.setMarginEnd(host.dp(5));
        row.addView(button, params);
        return button;
    }

    /**
     * Syncs the play button icon and label with the playing state and caches it in lastPlaying for
     * the tick's change check.
     */
    private void updateToggle() {
        boolean active = host.player.getPlayWhenReady() && !host.finished;
        lastPlaying = active;
        playButton.setImageResource(active ? R.drawable.transport_pause : R.drawable.transport_play);
        playButton.setContentDescription(active
                ? host.l("Пауза", "Пауза", "Pause")
                : host.l("Воспроизвести", "Відтворити", "Play"));
        if (playButton.hasFocus()) focusedAction.setText(playButton.getContentDescription());
    }

    /**
     * A finished item is restarted from position 0 rather than resumed.
     */
    private void togglePlayback() {
        if (host.player.getPlayWhenReady() && !host.finished) host.player.pause();
        else { if (host.finished) { host.finished = false; host.player.seekTo(0); } host.player.play(); }
    }

    /**
     * Reads the step preference; stored index 3 gives 60000 ms, and a missing or invalid index
     * gives 10000 ms.
     */
    private int stepMs() {
        int index = host.db.getInt("seekIndex", 1);
        return STEPS_MS[index >= 0 && index < STEPS_MS.length ? index : 1];
    }

    /**
     * Used by the rewind and forward buttons: seeks immediately by one step with no preview, then
     * shows the feedback box.
     */
    private void jump(int sign) {
        if (!canPreview()) return;
        long previous = host.player.getCurrentPosition();
        long duration = host.player.getDuration();
        long target = seekTarget(previous + sign * (long) stepMs(), duration);
        host.player.seekTo(target);
        showFeedback(previous, target, duration);
    }

    /**
     * Handles play/pause, play, pause, next and previous keys. Only the first key-down acts;
     * repeats and key-ups for these codes are still consumed so they reach nothing else.
     */
    boolean mediaKey(KeyEvent event) {
        if (panel == null) return false;
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && code != KeyEvent.KEYCODE_MEDIA_PAUSE
                && code != KeyEvent.KEYCODE_MEDIA_PLAY
                && code != KeyEvent.KEYCODE_MEDIA_NEXT
                && code != KeyEvent.KEYCODE_MEDIA_PREVIOUS) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            cancelPreview();
            if (code == KeyEvent.KEYCODE_MEDIA_NEXT
                    || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                host.sessionTools.skipFile(code == KeyEvent.KEYCODE_MEDIA_NEXT ? 1 : -1);
            } else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                host.player.pause();
            } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!host.player.getPlayWhenReady() || host.finished) togglePlayback();
            } else {
                togglePlayback();
            }
            show();
        }
        // Returning true for every event of these codes keeps the press from being handled twice.
        return true;
    }

    /**
     * Builds the whole overlay on host.frame for the current player. sourceFactory is kept for
     * thumbnail loading.
     */
    void attach(DataSource.Factory sourceFactory) {
        // Releases any previous session, listener, frame loader and timers, so calling attach
        // again does not leave duplicates.
        detach();
        this.sourceFactory = sourceFactory;
        header = new LinearLayout(host);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(host.dp(28), host.dp(15),
                host.dp(28), host.dp(16));
        header.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xf009101b, 0xa109101b, 0x0009101b}));
        LinearLayout topRow = new LinearLayout(host);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(topRow);
        title = label(host.title, 25);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleBlock = new LinearLayout(host);
        titleBlock.setOrientation(LinearLayout.HORIZONTAL);
        titleBlock.setGravity(Gravity.CENTER_VERTICAL);
        topRow.addView(titleBlock, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        titleBlock.addView(title, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        reloadTitleArt();
        wallClock = new TextClock(host);
        wallClock.setTextSize(19);
        wallClock.setTextColor(0xfff4f8ff);
        FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        clockParams.topMargin = host.dp(16);
        clockParams.setMarginEnd(host.dp(28));
        host.frame.addView(header, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Right padding keeps a long title clear of the wall clock, which is layered over the
        // header's top-right corner.
        title.setPadding(0, 0, host.dp(100), 0);
        LinearLayout infoRow = new LinearLayout(host);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(infoRow);
        formats = label("", 14);
        formats.setTextColor(0xffc7d6e1);
        infoRow.addView(formats, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        end = label("", 14);
        end.setTextColor(0xffc7d6e1);
        infoRow.addView(end);
        // Added after the header so the clock is drawn above it.
        host.frame.addView(wallClock, clockParams);
        updateWallClock();
        seekFeedback = new TextView(host);
        seekFeedback.setTextColor(Color.WHITE);
        seekFeedback.setTextSize(17);
        seekFeedback.setPadding(host.dp(16), host.dp(9),
                host.dp(16), host.dp(9));
        GradientDrawable feedbackBackground = new GradientDrawable();
        feedbackBackground.setColor(0xe5101d30);
        feedbackBackground.setCornerRadius(host.dp(10));
        seekFeedback.setBackground(feedbackBackground);
        seekFeedback.setVisibility(View.GONE);
        FrameLayout.LayoutParams feedbackParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP);
        feedbackParams.setMarginStart(host.dp(24));
        feedbackParams.topMargin = host.dp(82);
        host.frame.addView(seekFeedback, feedbackParams);
        // The bottom panel holds the status line, the button row and the seek bar, in that order.
        panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(host.dp(28), host.dp(18),
                host.dp(23), host.dp(8));
        panel.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x0009101b, 0xd409101b, 0xfa09101b}));
        host.frame.addView(panel, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        LinearLayout bottomRow = new LinearLayout(host);
        panel.addView(bottomRow);
        focusedAction = label("", 13);
        focusedAction.setTextColor(0xff9ae6ef);
        bottomRow.addView(focusedAction, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        time = label("", 14);
        bottomRow.addView(time);
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(row);
        playButton = action(row, R.drawable.transport_play,
                host.l("Воспроизвести", "Відтворити", "Play"), this::togglePlayback);
        previousButton = action(row, R.drawable.transport_previous,
                host.l("Предыдущий файл", "Попередній файл", "Previous file"),
                () -> host.sessionTools.skipFile(-1));
        String seconds = host.l(" с", " с", " s");
        rewindButton = action(row, R.drawable.transport_rewind, "−" + stepMs() / 1000 + seconds,
                () -> jump(-1));
        forwardButton = action(row, R.drawable.transport_forward, "+" + stepMs() / 1000 + seconds,
                () -> jump(1));
        nextButton = action(row, R.drawable.transport_next,
                host.l("Следующий файл", "Наступний файл", "Next file"),
                () -> host.sessionTools.skipFile(1));
        action(row, R.drawable.transport_queue, host.sessionTools.queueTitle(),
                host.sessionTools::showQueue);
        View spacer = new View(host);
        row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        action(row, R.drawable.transport_audio,
                host.l("Аудиодорожка", "Аудіодоріжка", "Audio track"),
                () -> host.tracks(C.TRACK_TYPE_AUDIO));
        action(row, R.drawable.transport_subs,
                host.l("Субтитры", "Субтитри", "Subtitles"),
                () -> host.tracks(C.TRACK_TYPE_TEXT));
        action(row, R.drawable.transport_info,
                host.l("Информация о файле", "Інформація про файл", "File information"),
                host.display::showInfo);
        action(row, R.drawable.transport_menu,
                host.l("↑ Меню", "↑ Меню", "↑ Menu"),
                host::menu);
        previousButton.setEnabled(host.sessionTools.neighbour(-1) != null);
        nextButton.setEnabled(host.sessionTools.neighbour(1) != null);
        updateToggle();
        // 1000 steps give per-mille resolution; the tick, select and the touch listener all
        // convert with getMax.
        seekBar = new SeekBar(host);
        seekBar.setMax(1000);
        seekBar.setFocusable(true);
        seekBar.setContentDescription(host.l("← → Перемотка · OK — перейти",
                "← → Перемотування · OK — перейти",
                "← → Seek · OK to confirm"));
        GradientDrawable barSelection = new GradientDrawable();
        barSelection.setColor(0xff23394c);
        barSelection.setCornerRadius(host.dp(8));
        barSelection.setStroke(host.dp(2), 0xff80e5fc);
        StateListDrawable barBackground = new StateListDrawable();
        barBackground.addState(new int[]{android.R.attr.state_focused}, barSelection);
        seekBar.setBackground(barBackground);
        seekBar.setPadding(host.dp(12), 0, host.dp(12), 0);
        seekBar.setProgressTintList(ColorStateList.valueOf(0xff80e5fc));
        panel.addView(seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, host.dp(36)));
        preview = new FrameLayout(host);
        GradientDrawable previewBackground = new GradientDrawable();
        previewBackground.setColor(0xff101d30);
        previewBackground.setCornerRadius(host.dp(8));
        previewBackground.setStroke(host.dp(1), 0xff80e5fc);
        preview.setBackground(previewBackground);
        preview.setClipToOutline(true);
        preview.setPadding(host.dp(2), host.dp(2),
                host.dp(2), host.dp(2));
        previewImage = new ImageView(host);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.addView(previewImage, new FrameLayout.LayoutParams(-1, host.dp(72),
                Gravity.TOP));
        previewStatus = label("", 12);
        previewStatus.setGravity(Gravity.CENTER);
        previewStatus.setPadding(host.dp(4), 0, host.dp(4), 0);
        previewStatus.setBackgroundColor(0xcc101d30);
        preview.addView(previewStatus, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        previewTime = label("", 13);
        previewTime.setGravity(Gravity.CENTER);
        preview.addView(previewTime, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                host.dp(21), Gravity.BOTTOM));
        // Clicking the preview applies the pending seek; it is not focusable, so D-pad focus stays
        // on the bar.
        preview.setOnClickListener(view -> confirmPreview());
        preview.setFocusable(false);
        preview.setVisibility(View.GONE);
        host.frame.addView(preview, new FrameLayout.LayoutParams(
                host.dp(180), host.dp(97), Gravity.TOP | Gravity.LEFT));
        // Keeps the preview aligned with the thumb when the bar is laid out again, for example
        // after resizing, while a preview is open.
        seekBar.addOnLayoutChangeListener((view, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            if (scrubbing) positionPreview();
        });
        // Touch scrubbing goes through the same preview path as keys and applies after release,
        // when auto-confirm fires or when OK is pressed.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                touching = true;
                handler.removeCallbacks(autoConfirm);
                if (canPreview()) scrubStart = host.player.getCurrentPosition();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                touching = false;
                if (canPreview()) select(scrubStart,
                        (long) bar.getProgress() * host.player.getDuration()
                                / bar.getMax());
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser && canPreview()) select(scrubbing ? scrubStart
                                : host.player.getCurrentPosition(),
                        (long) value * host.player.getDuration() / bar.getMax());
            }
        });
        host.frame.setOnClickListener(view -> show());
        host.frame.setFocusableInTouchMode(true);
        // Must be set before attachMediaSession and is checked later to ignore callbacks that
        // arrive after the player is replaced.
        observedPlayer = host.player;
        attachMediaSession();
        // Republishes the session state on play, position, speed and playback-state changes, and
        // opens the panel when the item ends.
        playbackListener = new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                if (events.containsAny(Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_POSITION_DISCONTINUITY,
                        Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                        Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    updateMediaState();
                }
                if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)
                        && player.getPlaybackState() == Player.STATE_ENDED) show();
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (titleArt != null) titleArt.updateVisibility();
                // A user pause brings the panel up and keeps it visible; any other change re-arms
                // auto-hide, which only takes effect while playing.
                if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) show();
                else scheduleHide();
            }
        };
        // The listener is stored so detach can remove it from the same player.
        observedPlayer.addListener(playbackListener);
        playButton.requestFocus();
        show();
        // The first run happens now; the tick then reposts itself every 500 ms.
        tick.run();
    }

    /**
     * Arms the 5.5-second auto-hide only while playing, not finished and not scrubbing; otherwise
     * the panel stays up until hidden some other way.
     */
    private void scheduleHide() {
        handler.removeCallbacks(hide);
        if (!scrubbing && host.player != null && host.player.getPlayWhenReady() && !host.finished) {
            handler.postDelayed(hide, 5500);
        }
    }

    /**
     * Makes the panel and header visible and resets the auto-hide timer.
     */
    void show() {
        if (panel == null) return;
        boolean shown = panel.getVisibility() == View.VISIBLE;
        panel.setVisibility(View.VISIBLE);
        header.setVisibility(View.VISIBLE);
        // Focus moves to play only when the panel was hidden, so refreshing an open panel does not
        // steal focus.
        if (!shown) playButton.requestFocus();
        scheduleHide();
    }

    /**
     * Moves focus to the timeline and opens a preview at the current position. With a zero step,
     * previewMoved stays false and no auto-confirm is armed until the user moves.
     */
    void focusTimeline() {
        focusBar();
        if (canPreview() && !scrubbing) {
            long position = host.player.getCurrentPosition();
            select(position, position);
        }
    }

    /**
     * Remembers the control that had focus before the timeline so returnFromTimeline can restore
     * it.
     */
    private void focusBar() {
        if (panel == null) return;
        show();
        if (seekBar.isEnabled() && !seekBar.hasFocus()) {
            // Saved only when focus actually moves to the bar, so repeated calls do not overwrite
            // it with the bar itself.
            previousControl = panel.findFocus();
            seekBar.requestFocus();
        }
    }

    /**
     * Leaves the timeline: cancels any preview and refocuses the remembered button, or play when
     * none was saved. Returns false when neither the bar had focus nor a preview was open.
     */
    boolean returnFromTimeline() {
        if (seekBar == null || (!seekBar.hasFocus() && !scrubbing)) return false;
        cancelPreview();
        View previous = previousControl;
        if (!(previous instanceof ImageButton)) previous = playButton;
        previous.requestFocus();
        show();
        return true;
    }

    /**
     * Focus target for returnFromTimeline; cleared by detach.
     */
    private View previousControl;

    /**
     * OK/Enter with the panel hidden opens it and is consumed. Left/Right on a visible panel only
     * extend its visibility and return false, so the keys still move focus or seek elsewhere.
     */
    boolean key(int code) {
        if (panel == null) return false;
        if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)
                && panel.getVisibility() != View.VISIBLE) {
            show();
            return true;
        }
        if (panel.getVisibility() == View.VISIBLE
                && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) show();
        return false;
    }

    /**
     * Applies the "video.wallClock" preference, on by default; safe to call before attach because
     * of the null check.
     */
    void updateWallClock() {
        if (wallClock != null) wallClock.setVisibility(
                host.db.getBoolean("video.wallClock", true)
                        ? View.VISIBLE : View.GONE);
    }

    /**
     * Recreates the title art from scratch; it needs the header views, a player and the
     * "video.pauseTitleLogo" preference, which defaults to on.
     */
    void reloadTitleArt() {
        if (titleArt != null) {
            titleArt.close();
            titleArt = null;
        }
        if (titleBlock == null || title == null || host.player == null
                || !host.db.getBoolean("video.pauseTitleLogo", true)) return;
        titleArt = new PlaybackTitleArt(host, titleBlock, title);
    }

    /**
     * Releases everything attach created and resets the preview and stalled-video state so the
     * next attach starts fresh.
     */
    void detach() {
        if (titleArt != null) {
            titleArt.close();
            titleArt = null;
        }
        handler.removeCallbacks(autoConfirm);
        touching = false;
        if (mediaSession != null) {
            mediaSession.setCallback(null);
            mediaSession.release();
            mediaSession = null;
        }
        // Removed from the same player it was added to, even if host.player has changed since.
        if (observedPlayer != null) observedPlayer.removeListener(playbackListener);
        observedPlayer = null;
        playbackListener = null;
        header = null;
        titleBlock = null;
        title = null;
        focusedAction = null;
        openingWithOk = false;
        if (frames != null) {
            frames.close();
            frames = null;
        }
        shownPosition = -1;
        preview = null;
        previewImage = null;
        previewTime = null;
        previewStatus = null;
        sourceFactory = null;
        handler.removeCallbacks(hide);
        // Removing the tick here ends the refresh loop; its own null check covers a run that was
        // already in progress.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(hideFeedback);
        panel = null;
        wallClock = null;
        seekFeedback = null;
        seekBar = null;
        previousControl = null;
        scrubbing = false;
        recovered = false;
        renderedFrames = -1;
        lastFrameAt = 0;
    }
}
