/*
 * Drives the display mode and surface frame-rate hint for video played by the ExoPlayer taken from
 * Main, and builds the display, HDR and Dolby Vision settings dialogs and a live info panel.
 * attach wires analytics, frame-timestamp and surface callbacks into the player and stamps them
 * with the current session number. reset bumps that number, so callbacks and posted work that
 * compare against it ignore an earlier attach. prepare can pause the player and disable its
 * tracks, and planStartup and waitForMode then request a mode for the lone video track before
 * re-enabling the tracks. After startup, format, state and surface events funnel into onFormat,
 * which picks a mode through DisplayPolicy, while restore puts back the window preference seen at
 * attach. retryDolby lets the caller turn some video renderer errors into a retry, a fallback or a
 * message.
 */
package info.syvolix.player;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Registered as a SurfaceHolder callback in attach so that a new or resized surface re-applies the
 * mode and frame-rate hint, and removed again in reset.
 */
final class PlaybackDisplay implements SurfaceHolder.Callback {
    /**
     * Preference keys: RESOLUTION holds "system", "auto", "original" or a mode resolution string,
     * and AFR holds an index into afrOptions (0 to 3).
     */
    private static final String RESOLUTION = "display.resolution";
    private static final String AFR = "display.afr";

    /**
     * Main-looper handler; the frame-timestamp callback posts through it before touching fields,
     * and it drives the mode polling and the info panel refresh.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Main main;
    /**
     * Window preferredDisplayModeId captured at attach; restore and the unmatched-baseline case in
     * applyFormat write it back rather than forcing a mode id.
     */
    private int initialPreference;
    /**
     * Generation counter, bumped by each reset; listeners and posted runnables capture it and drop
     * their work when it no longer matches.
     */
    private int session;
    /**
     * Whether the current tracks have an audio track selected; retryDolby only drops a failing
     * VC-1 video when this is true, so audio is left to play.
     */
    private boolean audioTrackAvailable;
    private boolean suspended;
    private SurfaceView view;
    private ExoPlayer player;
    /**
     * Package-private and never assigned in this class; attach hands its value at that moment to
     * the new DolbyPictureMonitor, so a later assignment does not reach that monitor.
     */
    DolbySession dolby;
    private DolbyPictureMonitor pictureMonitor;
    /**
     * Whether enablePlayback should call play once startup gating ends; cancelStartup and
     * restartWithVideoPreference clear it to keep the player paused.
     */
    private boolean startPlaying;
    /**
     * While either startup flag is set, onFormat does nothing, so the mode is only driven by
     * planStartup until tracks are re-enabled.
     */
    private boolean waitingForTracks;
    private boolean waitingForMode;
    /**
     * Track-type disabled states found before prepare disabled both types; enablePlayback restores
     * exactly these instead of enabling everything.
     */
    private boolean videoWasDisabled;
    private boolean audioWasDisabled;
    /**
     * Format of the single supported video track found at startup, or null; onFormat uses a
     * non-null value to avoid restoring the mode before the first video format arrives.
     */
    private Format startupVideo;
    /**
     * Deadline on the SystemClock.elapsedRealtime clock in milliseconds after which waitForMode
     * gives up waiting for the requested mode.
     */
    private long modeDeadline;
    private AnalyticsListener analytics;
    private VideoFrameMetadataListener timestamps;
    /**
     * baseline is the display mode at attach and gates onFormat and restore; requested is the last
     * mode applyFormat chose, cleared by restore.
     */
    private DisplayPolicy.Mode baseline, requested;
    private Format decodedVideo;
    /**
     * Mode id last held back for HDR; only used so the "Keep active HDR mode" line is logged once
     * per mode rather than on every format event.
     */
    private int deferredModeId;
    /**
     * Set once the user changes resolution or frame-rate matching in choose; after that an
     * estimated-rate HDR stream is allowed to switch modes.
     */
    private boolean manualDisplayChange;
    private String audioDecoder, videoDecoder;
    /**
     * Frame rate measured from timestamps when the format declares none; 0 means no estimate yet
     * and is reset on each new video input format.
     */
    private float estimatedRate;
    /**
     * Last rate passed to Surface.setFrameRate; -1 never equals a real rate, so the next
     * surfaceHint always applies after a new surface or a failure.
     */
    private float surfaceRate = -1;
    private AlertDialog infoDialog;
    private TextView stats;
    /**
     * Source size in bytes for the info report, -1 until localSize finishes or when it cannot be
     * read.
     */
    private long fileSize;

    PlaybackDisplay(Main main) { this.main = main; }
    /**
     * Returns true when the error was handled here by re-preparing, falling back to audio or
     * showing a message, and false to let the caller treat it as a normal failure. The FEL
     * preference with automatic HDR is excluded outright.
     */
    boolean retryDolby(PlaybackException error) {
        if (dolby != null && dolby.preference == FelVideoRenderer.PREFERENCE && dolby.hdrPreference == HybridHdr.AUTO)
            return false;
        // Only renderer errors whose failing format is a video MIME type qualify; audio or source
        // errors and a missing player or Dolby session return false.
        if (dolby == null || player == null || !(error instanceof ExoPlaybackException)
                || ((ExoPlaybackException) error).type != ExoPlaybackException.TYPE_RENDERER
                || ((ExoPlaybackException) error).rendererFormat == null
                || ((ExoPlaybackException) error).rendererFormat.sampleMimeType == null
                || !((ExoPlaybackException) error)
                        .rendererFormat.sampleMimeType.startsWith("video/")) return false;
        // A failing VC-1 video decoder leaves the audio playing on its own
        if ("video/wvc1".equals(((ExoPlaybackException) error)
                .rendererFormat.sampleMimeType) && audioTrackAvailable
                && !player.getTrackSelectionParameters()
                .disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)
                && (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED)) {
            // Disabling the video track type and calling prepare again restarts playback from the
            // errored state with audio only; the decoder failure cases are init and decoding
            // errors only.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
            main.say(localize(
                    "Декодер VC-1 недоступен. Продолжается воспроизведение звука.",
                    "Декодер VC-1 недоступний. Триває відтворення звуку.",
                    "VC-1 decoder unavailable. Continuing with audio."));
            Log.w("TZPlayer", "VC-1 decoder failed; continuing with audio");
            player.prepare();
            return true;
        }
        // The profile is taken from the Dolby session's source format and decides which of the
        // following branches applies.
        Format source = dolby.source;
        int profile = DolbySession.profile(source);
        // Protected sources, and HEVC-family Dolby streams when DolbyNal is not available, are not
        // retried.
        if (source == null || source.drmInitData != null
                || DolbySession.family(source) == DolbyProfilePolicy.HEVC
                && !DolbyNal.AVAILABLE) return false;
        // Returning true without re-preparing stops the retry loop: the user gets a message and
        // the menu instead of another attempt.
        if (profile == 4 && !DolbySession.hasCompatibleBase(source)) {
            main.say(localize("Декодер не воспроизвёл Dolby Vision P4. Совместимость базового слоя не подтверждена.",
                    "Декодер не відтворив Dolby Vision P4. Сумісність базового шару не підтверджена.",
                    "Dolby Vision P4 decoding failed. Base-layer compatibility is unconfirmed."));
            main.menu();
            return true;
        }
        // Profile 5 is reported in the same way when the screen or decoder cannot take it, since
        // the message states the source has no HDR10 base layer to fall back to.
        if (profile == 5 && (!dolby.screen
                || !dolby.supported(source, 5))) {
            main.say(localize(
                    "Dolby Vision P5 требует совместимого DV-декодера и экрана. Базового слоя HDR10 у файла нет.",
                    "Dolby Vision P5 потребує сумісного DV-декодера та екрана. Базового шару HDR10 у файлі немає.",
                    "Dolby Vision P5 requires a compatible DV decoder and display. This source has no HDR10 base layer."));
            main.menu();
            return true;
        }
        // On the base-layer route only a single retry exists: the first decoding failure (not an
        // init failure) with an alternate decoder available records the active decoder as failed
        // and re-prepares; a second failure finds failedBaseDecoder set and returns false.
        if (dolby.route == DolbySession.BASE) {
            // Try another base-layer decoder once before giving up
            if (dolby.alternateBaseDecoder && dolby.activeDecoder != null
                    && dolby.failedBaseDecoder == null
                    && error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
                dolby.failedBaseDecoder = dolby.activeDecoder;
                Log.w("TZDolby", "Retry base layer after decoder failure: " + dolby.failedBaseDecoder);
                player.prepare();
                return true;
            }
            return false;
        }
        // Chooses dolby.retry for the re-prepare. A profile 7 source on the PASS route with a
        // capable screen and profile 8 support gets 1 unless retry was already 3; every other
        // profile 7 case gets 2. Other profiles get 2 only with a compatible base layer, else the
        // error is not handled.
        if (profile == 7) dolby.retry = dolby.retry != 3
                && dolby.route == DolbySession.PASS && dolby.screen
                && dolby.supported(source, 8)
                ? 1 : 2;
        else if (DolbySession.hasCompatibleBase(source))
            dolby.retry = 2;
        else return false;
        Log.w("TZDolby", "Retry P" + profile + " route=" + dolby.retry
                + " at " + player.getCurrentPosition());
        player.prepare();
        return true;
    }

    /**
     * reset runs first, so any earlier player, surface and listeners are detached and the session
     * number moves on before new ones are wired.
     */
    void attach(SurfaceView surface) {
        reset();
        view = surface;
        player = main.player;
        // With no player, the instance stays reset: no baseline, so onFormat and restore do
        // nothing.
        if (player == null) return;
        baseline = mode(display().getMode());
        initialPreference = main.getWindow().getAttributes().preferredDisplayModeId;
        // Turns off ExoPlayer's own frame-rate requests on the surface so that surfaceHint is the
        // only code setting it.
        player.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF);
        // Captured copy of the session number; each callback below compares it with the live
        // field.
        final int generation = session;
        final DolbyPictureMonitor monitor = new DolbyPictureMonitor(main, dolby, player, view);
        pictureMonitor = monitor;
        player.addAnalyticsListener(analytics = new AnalyticsListener() {
            @Override
            public void onTracksChanged(EventTime eventTime, Tracks tracks) {
                // Track updates with no groups are ignored, so an empty update cannot end startup
                // gating early.
                if (generation != session || tracks.getGroups().isEmpty()) return;
                audioTrackAvailable = tracks.isTypeSelected(C.TRACK_TYPE_AUDIO);
                // With both track types disabled, prepare still reports the available groups here,
                // which is what lets planStartup see the video track before any decoding.
                if (waitingForTracks) planStartup(tracks);
            }

            @Override
            public void onVideoInputFormatChanged(
                    EventTime eventTime, Format format, DecoderReuseEvaluation reuse) {
                if (generation != session) return;
                // A new input format replaces the decoded format, restarts the picture monitor and
                // drops the old rate estimate before the mode is re-evaluated.
                decodedVideo = format;
                monitor.start();
                estimatedRate = 0;
                onFormat();
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime,
                    String name, long initializedTimestampMs, long durationMs) {
                if (generation == session) videoDecoder = name;
            }

            @Override
            public void onAudioDecoderInitialized(EventTime eventTime,
                    String name, long initializedTimestampMs, long durationMs) {
                if (generation == session) audioDecoder = name;
            }

            @Override
            public void onAudioDecoderReleased(EventTime eventTime, String name) {
                // A release clears the stored name only when it matches, so a late release of an
                // old decoder does not wipe the name of its replacement.
                if (generation == session && name.equals(audioDecoder))
                    audioDecoder = null;
            }

            @Override
            public void onVideoDecoderReleased(EventTime eventTime, String name) {
                if (generation == session && name.equals(videoDecoder))
                    videoDecoder = null;
            }

            @Override
            public void onPlaybackStateChanged(EventTime eventTime, int state) {
                if (generation != session) return;
                // Fallback for startup gating: if no track update arrived with groups, reaching
                // READY or ENDED still plans startup so the tracks get re-enabled.
                if (waitingForTracks && (state == Player.STATE_READY
                        || state == Player.STATE_ENDED))
                    planStartup(player.getCurrentTracks());
                onFormat();
            }
        });
        // Runs for every frame about to be rendered; it records the position for the picture
        // monitor and, only when the format has no frame rate, feeds timestamps into a
        // FrameCadence.
        player.setVideoFrameMetadataListener(timestamps = new VideoFrameMetadataListener() {
            private FrameCadence cadence = new FrameCadence();
            private Format source;
            private int frames;

            @Override
            public void onVideoFrameAboutToBeRendered(long presentationTimeUs,
                    long releaseTimeNs, Format format, MediaFormat mediaFormat) {
                monitor.renderedUs = presentationTimeUs;
                int rendered = ++frames;
                // Logs frames 1, 24 and every 120th (120, 240, …) to keep the log light.
                if (rendered == 1 || rendered == 24 || rendered % 120 == 0)
                    Log.d("TZDisplay", "Frame " + rendered
                            + " ptsUs=" + presentationTimeUs);
                if (format.frameRate > 0) return;
                // Without a declared frame rate, estimate it from frame timestamps
                if (source != format) {
                    source = format;
                    cadence = new FrameCadence();
                }
                float rate = cadence.add(presentationTimeUs);
                // The negated test also rejects NaN, not just zero or negative rates.
                if (!(rate > 0)) return;
                // The estimate is applied on the main looper, and only if the session is
                // unchanged, the format is still the decoded one and it moved by more than 0.008
                // fps; for example 23.976 after 23.98 differs by 0.004 and is ignored.
                ui.post(() -> {
                    if (generation == session && format.equals(decodedVideo)
                            && Math.abs(rate - estimatedRate) > 0.008f) {
                        estimatedRate = rate;
                        onFormat();
                    }
                });
            }
        });
        view.getHolder().addCallback(this);
        fileSize = -1;
        // Only content, file and android.resource URIs get a size lookup; other schemes leave
        // fileSize at -1. The result is posted back and dropped if the session has changed.
        Uri source = Uri.parse(main.url);
        if ("content".equals(source.getScheme()) || "file".equals(source.getScheme())
                || "android.resource".equals(source.getScheme()))
            main.io.execute(() -> {
                long size = localSize(source);
                ui.post(() -> { if (generation == session) fileSize = size; });
            });
    }

    /**
     * Needs a player from attach. Startup is gated when the resolution is not "system", or when
     * frame-rate matching is on and either set to HDMI switching (3) or not blocked by the
     * platform NEVER setting. For example "system" with AFR 0 plays at once, and "system" with AFR
     * 1 under NEVER also plays at once.
     */
    void prepare() {
        startupVideo = null;
        boolean auto = "system".equals(resolution());
        int afr = afr();
        if (!auto || afr != 0
                && (afr == 3 || systemPolicy() != DisplayManager.MATCH_CONTENT_FRAMERATE_NEVER)) {
            // Hold both tracks back until the display mode for the video is settled
            TrackSelectionParameters saved = player.getTrackSelectionParameters();
            videoWasDisabled = saved.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO);
            audioWasDisabled = saved.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO);
            startPlaying = waitingForTracks = true;
            // Pausing and disabling both track types lets prepare read the tracks without starting
            // decoders, so the mode can change before the first frame.
            player.pause();
            player.setTrackSelectionParameters(saved.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
            player.prepare();
        } else {
            player.prepare();
            player.play();
        }
    }

    /**
     * A startup video format is taken only when there is exactly one supported video group holding
     * exactly one track; a second group or a multi-track group clears the candidate. If video was
     * already disabled by the user, no candidate is taken.
     */
    private void planStartup(Tracks tracks) {
        waitingForTracks = false;
        Format candidate = null;
        for (Tracks.Group group : tracks.getGroups()) {
            if (videoWasDisabled || group.getType() != C.TRACK_TYPE_VIDEO
                    || !group.isSupported()) continue;
            if (candidate != null || group.length != 1) {
                candidate = null;
                break;
            }
            candidate = group.getTrackFormat(0);
        }
        startupVideo = candidate;
        if (startupVideo != null && !suspended) {
            applyFormat(startupVideo);
            // Waiting only happens when applyFormat actually set the window preference to the
            // requested mode and the display is not already in it; otherwise tracks are re-enabled
            // straight away.
            if (requested != null && main.getWindow()
                    .getAttributes().preferredDisplayModeId == requested.id
                    && requested.id != display().getMode().getModeId()) {
                waitingForMode = true;
                // Gives the display 2.5 seconds to switch; waitForMode then re-enables playback
                // whether or not the switch happened.
                modeDeadline = SystemClock.elapsedRealtime() + 2500;
                Log.i("TZDisplay", "Before decode: request mode=" + requested.id
                        + " hz=" + requested.hz
                        + " sourceFps=" + startupVideo.frameRate);
                waitForMode();
                return;
            }
        }
        enablePlayback();
    }

    /**
     * Polls every 50 ms through checkMode until the active mode equals the requested one or the
     * deadline passes; a restore that cleared requested ends the wait at once.
     */
    private void waitForMode() {
        if (!waitingForMode || player == null) return;
        if (requested == null) {
            enablePlayback();
            return;
        }
        int active = display().getMode().getModeId();
        if (active != requested.id
                && SystemClock.elapsedRealtime() < modeDeadline) {
            ui.postDelayed(checkMode, 50);
            return;
        }
        Log.i("TZDisplay", "Before decode: requested=" + requested.id
                + " active=" + active + (active == requested.id ? " confirmed" : " timed out"));
        enablePlayback();
    }

    /**
     * Clears both startup flags and any pending poll, then restores the user's own disabled track
     * types; play is called only if startup was not cancelled and the instance is not suspended.
     */
    private void enablePlayback() {
        waitingForTracks = waitingForMode = false;
        ui.removeCallbacks(checkMode);
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, videoWasDisabled)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, audioWasDisabled).build());
        if (startPlaying && !suspended) player.play();
    }

    /**
     * startPlaying is cleared first so that the enablePlayback call here re-enables tracks without
     * starting playback.
     */
    void cancelStartup() {
        startPlaying = false;
        if (waitingForMode || waitingForTracks) enablePlayback();
    }

    /**
     * Returns the byte size or -1. file URIs use File.length, content URIs try the
     * OpenableColumns.SIZE column and fall through when it is null or missing, and the rest use
     * the asset descriptor length. Any exception gives -1.
     */
    private long localSize(Uri source) {
        try {
            if ("file".equals(source.getScheme()) && source.getPath() != null)
                return new File(source.getPath()).length();
            if ("content".equals(source.getScheme()))
                try (Cursor cursor = main.getContentResolver().query(source,
                        new String[] {OpenableColumns.SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                        return cursor.getLong(0);
                }
            try (AssetFileDescriptor descriptor = main.getContentResolver()
                    .openAssetFileDescriptor(source, "r")) {
                // An asset descriptor can report an unknown length as -1, which the report treats
                // the same as no size.
                return descriptor == null ? -1 : descriptor.getLength();
            }
        } catch (Exception ignored) {
            return -1;
        }
    }

    private Display display() { return main.getWindowManager().getDefaultDisplay(); }
    private DisplayPolicy.Mode mode(Display.Mode mode) {
        return new DisplayPolicy.Mode(mode.getModeId(), mode.getPhysicalWidth(),
                mode.getPhysicalHeight(), mode.getRefreshRate());
    }

    private int afr() { return main.db.getInt(AFR, 0); }
    private String resolution() { return main.db.getString(RESOLUTION, "system"); }
    private int systemPolicy() {
        // Before Android S the user's match-content setting cannot be read, so UNKNOWN is
        // returned; callers then treat it as neither NEVER nor SEAMLESS_ONLY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return DisplayManager.MATCH_CONTENT_FRAMERATE_UNKNOWN;
        DisplayManager manager = main.getSystemService(DisplayManager.class);
        return manager == null ? DisplayManager.MATCH_CONTENT_FRAMERATE_UNKNOWN : manager.getMatchContentFrameRateUserPreference();
    }

    /**
     * A switch counts as seamless only for the same mode id, or on S and later for a mode with
     * identical physical size whose refresh rate is listed among the current mode's alternative
     * rates within 0.005 Hz. For example a 60 Hz mode listing 24 as an alternative reaches a 24 Hz
     * mode of the same size seamlessly.
     */
    private boolean seamless(Display.Mode from, Display.Mode to) {
        if (from.getModeId() == to.getModeId()) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || from.getPhysicalWidth() != to.getPhysicalWidth()
                || from.getPhysicalHeight() != to.getPhysicalHeight()) return false;
        for (float rate : from.getAlternativeRefreshRates())
            if (Math.abs(rate - to.getRefreshRate()) < 0.005f) return true;
        return false;
    }

    /**
     * Central re-evaluation point. It is skipped while suspended, detached, gated at startup or
     * ended. An idle player restores the original mode, and with no video format the mode is
     * restored only when no startup video was found, which covers audio-only sources.
     */
    void onFormat() {
        if (suspended || player == null || baseline == null || view == null
                || waitingForTracks || waitingForMode
                || player.getPlaybackState() == Player.STATE_ENDED) return;
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            restore();
            return;
        }
        Format format = decodedVideo != null ? decodedVideo : player.getVideoFormat();
        if (format == null) {
            if (startupVideo == null) restore();
            return;
        }
        applyFormat(format);
    }

    private void applyFormat(Format format) {
        // A declared frame rate wins over the measured estimate; with neither, rate is 0 and no
        // frame-rate match can be made.
        float rate = format.frameRate > 0 ? format.frameRate : estimatedRate;
        String selected = resolution();
        int platformAfr = systemPolicy();
        int selectedAfr = afr();
        // AFR 3 behaves as 2 for matching but also bypasses the seamless filter; otherwise the
        // platform NEVER setting turns matching off.
        boolean halSwitch = selectedAfr == 3;
        if (halSwitch) selectedAfr = 2;
        else if (platformAfr == DisplayManager.MATCH_CONTENT_FRAMERATE_NEVER) selectedAfr = 0;

        Display display = display();
        Display.Mode active = display.getMode();
        java.util.ArrayList<DisplayPolicy.Mode> normalModes = new java.util.ArrayList<>();
        for (Display.Mode mode : display.getSupportedModes()) {
            // Modes are limited to seamless switches only when the resolution is "system",
            // matching is on, the platform allows seamless only and HDMI switching was not chosen;
            // in every other case all supported modes are offered.
            if (halSwitch || !"system".equals(selected)
                    || selectedAfr <= 0 || platformAfr != DisplayManager.MATCH_CONTENT_FRAMERATE_SEAMLESSS_ONLY
                    || seamless(active, mode)) normalModes.add(mode(mode));
        }
        DisplayPolicy.Mode mode = DisplayPolicy.choose(normalModes.toArray(
                new DisplayPolicy.Mode[0]), baseline, selected,
                format.width, format.height, rate, selectedAfr);
        // HDR covers Dolby Vision by MIME type and PQ or HLG transfer by color info.
        boolean hdrCandidate = "video/dolby-vision".equals(format.sampleMimeType);
        if (!hdrCandidate && format.colorInfo != null) switch (format.colorInfo.colorTransfer) {
            case C.COLOR_TRANSFER_ST2084: case C.COLOR_TRANSFER_HLG:
                hdrCandidate = true;
        }
        // An HDR stream with only an estimated rate keeps its mode if switching would interrupt HDMI
        boolean keepHdrMode = hdrCandidate && format.frameRate <= 0 && estimatedRate > 0
                && !manualDisplayChange;
        if (keepHdrMode && active.getModeId() != mode.id) {
            for (Display.Mode candidate : display.getSupportedModes())
                if (candidate.getModeId() == mode.id && !seamless(active, candidate)) {
                    if (deferredModeId != mode.id)
                        Log.i("TZDisplay", "Keep active HDR mode: estimated "
                                + rate + " fps would interrupt HDMI for mode=" + mode.id);
                    deferredModeId = mode.id;
                    return;
                }
        }
        requested = mode;
        // Worked example at 23.976 fps: a 60 Hz mode gives divisor round(2.5025) = 3 and 60 / 3 =
        // 20, far outside the 0.15% tolerance of 0.036, so no match; a 120 Hz mode gives divisor 5
        // and 24, within 0.024, so it matches when AFR is 2. AFR 1 matches only with divisor 1.
        int divisor = rate > 0 ? Math.round(mode.hz / rate) : 0;
        boolean matched = selectedAfr > 0 && (selectedAfr == 2
                || divisor == 1) && divisor > 0
                && Math.abs(mode.hz / divisor - rate) <= rate * 0.0015;
        // Choosing the baseline mode without a rate match writes back the window preference from
        // attach instead of pinning the baseline id; the surface rate hint is only given for a
        // match under AFR 2 and not for a held HDR mode.
        setMode(mode.id == baseline.id && !matched ? initialPreference : mode.id);
        surfaceHint(matched && selectedAfr == 2 && !keepHdrMode
                ? rate : 0);
    }

    private void setMode(int modeId) {
        WindowManager.LayoutParams attributes = main.getWindow().getAttributes();
        // Skipping an unchanged id avoids re-applying window attributes on every format or surface
        // event.
        if (attributes.preferredDisplayModeId == modeId) return;
        attributes.preferredDisplayModeId = modeId;
        main.getWindow().setAttributes(attributes);
    }

    /**
     * Rate 0 clears the hint. It needs Android R or later and a valid surface; from S the call
     * asks for a change even if it is not seamless. A rejected call resets surfaceRate to -1 so
     * the next call tries again.
     */
    private void surfaceHint(float rate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || view == null
                || surfaceRate == rate) return;
        Surface surface = view.getHolder().getSurface();
        if (surface == null || !surface.isValid()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                surface.setFrameRate(rate,
                        Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                        Surface.CHANGE_FRAME_RATE_ALWAYS);
            else surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            surfaceRate = rate;
        } catch (IllegalStateException | IllegalArgumentException ignored) {
            surfaceRate = -1;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new surface carries no frame-rate hint, so the cached rate is forgotten before
        // re-applying.
        surfaceRate = -1;
        onFormat();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        onFormat();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { surfaceRate = -1; }

    /**
     * Clears the surface hint, puts the window preference back to its value at attach and forgets
     * the requested mode; it is a no-op before attach has read a baseline.
     */
    private void restore() {
        if (baseline == null) return;
        surfaceHint(0);
        setMode(initialPreference);
        requested = null;
    }

    /**
     * Cancelling startup re-enables tracks without playing, and the info panel is closed because
     * its refresh uses the player.
     */
    void suspend() {
        suspended = true;
        cancelStartup();
        if (infoDialog != null) infoDialog.dismiss();
        restore();
    }

    void resume() {
        suspended = false;
        onFormat();
    }

    /**
     * After suspend, bumping the session makes pending posts and old callbacks stale, and
     * listeners are removed from the old player before its reference is dropped. suspended is
     * cleared last so the next attach starts active.
     */
    void reset() {
        suspend();
        session++;
        if (pictureMonitor != null) pictureMonitor.close();
        pictureMonitor = null;
        if (player != null) {
            if (analytics != null) player.removeAnalyticsListener(analytics);
            if (timestamps != null) player.clearVideoFrameMetadataListener(timestamps);
        }
        if (view != null) view.getHolder().removeCallback(this);
        baseline = null;
        player = null;
        view = null;
        analytics = null;
        timestamps = null;
        decodedVideo = null;
        startupVideo = null;
        deferredModeId = 0;
        manualDisplayChange = false;
        audioDecoder = null;
        videoDecoder = null;
        estimatedRate = 0;
        surfaceRate = -1;
        suspended = false;
        audioTrackAvailable = false;
    }

    private String localize(String ru, String uk, String en) {
        return main.l(ru, uk, en);
    }

    private String afrName() {
        return localize("Автофреймрейт", "Автофреймрейт", "Match frame rate");
    }

    private String resName() {
        return localize("Разрешение экрана", "Роздільність екрана", "Output resolution");
    }

    /**
     * Order must match the AFR values used in applyFormat and prepare: 0 off, 1 exact, 2 exact or
     * multiple, 3 HDMI switch.
     */
    private String[] afrOptions() {
        return new String[] {
                localize("Выкл.", "Вимк.", "Off"),
                localize("Точная частота", "Точна частота", "Exact rate"),
                localize("Точная или кратная частота", "Точна або кратна частота",
                        "Exact rate or integer multiple"),
                localize("С переключением HDMI · возможен чёрный экран на секунду",
                        "З перемиканням HDMI · можливе коротке згасання",
                        "Switch HDMI mode · brief blackout possible")
        };
    }

    /**
     * LinkedHashMap keeps the three fixed choices first and the display modes in supported order,
     * so list positions line up with keys in settings; modes with the same resolution string at
     * other refresh rates overwrite one entry.
     */
    private Map<String, String> resolutions() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("system", localize("Системное разрешение",
                "Системна роздільність", "Keep system resolution"));
        values.put("auto", localize("Авто · по размеру видео",
                "Авто · за розміром відео", "Auto · fit source dimensions"));
        values.put("original", localize("Оригинал · точное совпадение",
                "Оригінал · точний збіг", "Original · exact dimensions"));
        for (Display.Mode mode : display().getSupportedModes()) {
            DisplayPolicy.Mode mapped = mode(mode);
            values.put(mapped.resolution(), mapped.width + " × " + mapped.height);
        }
        return values;
    }

    /**
     * Shows the platform match-content setting, with a dash for UNKNOWN, which includes every
     * device before Android S.
     */
    private String platform() {
        switch (systemPolicy()) {
            case DisplayManager.MATCH_CONTENT_FRAMERATE_NEVER: return localize("Никогда", "Ніколи", "Never");
            case DisplayManager.MATCH_CONTENT_FRAMERATE_SEAMLESSS_ONLY: return localize("Только бесшовно", "Лише безперервно", "Seamless only");
            case DisplayManager.MATCH_CONTENT_FRAMERATE_ALWAYS: return localize("Всегда", "Завжди", "Always");
            default: return "—";
        }
    }

    void settings() {
        String[] afr = afrOptions();
        Map<String, String> resolutions = resolutions();
        // A stored resolution no longer offered by the display falls back to the "system" label.
        String resolutionName = resolutions.getOrDefault(resolution(),
                resolutions.get("system"));
        String[] rows = new String[] {
                afrName() + " · " + afr[afr()],
                resName() + " · " + resolutionName,
                localize("Режимы экрана", "Режими екрана", "Display modes")
                        + " · " + modeLabel(mode(display().getMode())),
                "Dolby Vision P7 · " + dolbyModes()[main.db.getInt("video.dolby.p7", 0)],
                hdrTitle() + " · " + hdrModes()[hdrPreference()],
                "Dolby Vision P20 · " + (main.db
                        .getBoolean("video.dolby.p20.experimental", false)
                        ? localize("Эксперимент включён",
                                "Експеримент увімкнено", "Experiment on")
                        : localize("Выкл.", "Вимк.", "Off"))
        };
        PlaybackDialogs.builder(main)
                .setTitle(localize("Экран и частота", "Екран і частота", "Display and frame rate"))
                .setItems(rows, (dialog, item) -> {
                    // Each row opens its own chooser; rows 0 and 1 go through choose, which
                    // re-applies the mode and reopens this dialog, and row 2 only lists the
                    // current display modes.
                    if (item == 0) choose(afrName(), afr, afr(), value ->
                            main.db.edit().putInt(AFR, value).apply());
                    if (item == 1) {
                        // Keys are copied in the same order as the labels, so the chosen index
                        // maps straight to its key; an unknown stored resolution gives index -1
                        // and no item is pre-checked.
                        List<String> values = new ArrayList<>(resolutions.keySet());
                        choose(resName(), resolutions.values().toArray(new String[0]),
                                values.indexOf(resolution()), value ->
                                        main.db.edit().putString(
                                                RESOLUTION, values.get(value)).apply());
                    }
                    if (item == 3) chooseDolby();
                    if (item == 4) chooseHdr();
                    if (item == 5) chooseP20();
                    if (item == 2) {
                        StringBuilder details = new StringBuilder(
                                "Android AFR · " + platform() + "\n");
                        for (Display.Mode mode : display().getSupportedModes())
                            details.append("\n").append(modeLabel(mode(mode)));
                        PlaybackDialogs.builder(main)
                                .setTitle(rows[2]).setMessage(details)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }).show();
    }
    String hdrTitle() { return localize("Метаданные HDR", "Метадані HDR", "HDR metadata"); }

    /**
     * Flips the experimental flag; only a player already showing a profile 20 source is restarted
     * to apply it.
     */
    private void chooseP20() {
        boolean enabled = main.db.getBoolean("video.dolby.p20.experimental", false);
        PlaybackDialogs.builder(main)
                .setTitle("Dolby Vision P20 · " + localize("эксперимент", "експеримент", "experiment"))
                .setMessage(localize(
                        "Эксперимент для MP4 с Profile 20: исходный поток передаётся Dolby Vision-декодеру. "
                                + "Поддержка зависит от прошивки; возможны ошибка или чёрный экран. "
                                + "Проверяем на тестовом ролике. Автоматической замены на HDR10 нет.",
                        "Експеримент для MP4 з Profile 20: вихідний потік передається Dolby Vision-декодеру. "
                                + "Підтримка залежить від прошивки; можлива помилка або чорний екран. "
                                + "Перевіряємо на тестовому ролику. Автоматичної заміни на HDR10 немає.",
                        "MP4 Profile 20 experiment: sends the original stream to the Dolby Vision decoder. "
                                + "Firmware support varies; errors or a black screen are possible. "
                                + "Use a test clip. There is no automatic HDR10 substitution."))
                .setPositiveButton(localize(enabled ? "Выключить" : "Включить",
                        enabled ? "Вимкнути" : "Увімкнути",
                        enabled ? "Disable" : "Enable"), (dialog, button) -> {
                    main.db.edit().putBoolean(
                            "video.dolby.p20.experimental", !enabled).apply();
                    if (player != null && dolby != null
                            && DolbySession.profile(dolby.source) == 20)
                        restartWithVideoPreference();
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Reads the HDR choice for the current URL while a player exists, otherwise the general one.
     */
    private int hdrPreference() {
        return HybridHdr.read(main.db, player == null ? null : main.url);
    }
    private String[] hdrModes() { return new String[] {
            localize("Авто по экрану", "Авто за екраном", "Auto for display"),
            "Dolby Vision", "HDR10+", "HDR10 / HLG / SDR"};
    }

    /**
     * Builds the HDR choice list with per-entry availability: 0 auto is always selectable, 1 Dolby
     * Vision and 2 HDR10+ need display support, and 3 is the base HDR10, HLG or SDR layer. While
     * the source format is still unknown, everything but auto is disabled.
     */
    void chooseHdr() {
        String[] values = hdrModes();
        values[0] += " · Dolby Vision → HDR10+ → HDR10";
        boolean dv = false, plus = false, hdr10 = false, hlg = false;
        // Display capabilities set the dv, plus, hdr10 and hlg flags that gate the entries and
        // their labels below.
        for (int type : display().getHdrCapabilities().getSupportedHdrTypes()) {
            dv |= type == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION;
            plus |= type == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS;
            hdr10 |= type == Display.HdrCapabilities.HDR_TYPE_HDR10;
            hlg |= type == Display.HdrCapabilities.HDR_TYPE_HLG;
        }
        boolean hasVideoUrl = player != null && main.url != null && !main.url.isEmpty();
        Format source = hasVideoUrl && dolby != null ? dolby.source : null;
        boolean[] enabled = {true, dv, plus, true};
        String display = " · " + localize("экран не поддерживает", "екран не підтримує", "display unsupported");
        String absent = " · " + localize("нет в этом видео", "немає в цьому відео", "absent from this video");
        if (!dv) values[1] += display;
        if (!plus) values[2] += display;
        if (hasVideoUrl && source == null) {
            for (int index = 1; index < enabled.length; index++) {
                enabled[index] = false;
                values[index] += " · " + localize("определение формата…",
                        "визначення формату…", "detecting format…");
            }
        }
        if (hasVideoUrl && source != null) {
            int profile = DolbySession.profile(source);
            boolean hasDolby = profile > 0;
            // Bit 0x40 of dolby.flags is what this class treats as HDR10+ being present, here and
            // in transportSummary.
            boolean hasPlus = (dolby.flags & 0x40) != 0;
            int transfer = source.colorInfo == null ? -1 : source.colorInfo.colorTransfer;
            // A source without Dolby Vision has a usable base when its transfer is PQ, HLG or SDR;
            // a Dolby source needs a compatible base layer.
            boolean base = profile == 0 ? transfer == C.COLOR_TRANSFER_ST2084
                    || transfer == C.COLOR_TRANSFER_HLG
                    || transfer == C.COLOR_TRANSFER_SDR
                    : DolbySession.hasCompatibleBase(source);
            if (!hasDolby) {
                enabled[1] = false;
                values[1] += absent;
            } else if (!dolby.canDolby(source)) {
                enabled[1] = false;
                values[1] += " · " + localize("декодер/режим недоступен",
                        "декодер/режим недоступний", "decoder/mode unavailable");
            }
            if (!hasPlus) {
                enabled[2] = false;
                values[2] += absent;
            } else if (!dolby.supportsPlus(source)) {
                enabled[2] = false;
                values[2] += " · " + localize("декодер не поддерживает",
                        "декодер не підтримує", "decoder unsupported");
            }
            if (hasDolby && !base) {
                enabled[2] = false;
                enabled[3] = false;
                values[3] += " · " + localize("нет совместимого базового слоя",
                        "немає сумісного базового шару", "no compatible base layer");
            } else {
                // The base entry is relabelled by transfer, and its availability follows that
                // transfer: HLG needs HLG display support, SDR is always allowed, and anything
                // else needs HDR10 support.
                values[3] = transfer == C.COLOR_TRANSFER_HLG ? "HLG"
                        : transfer == C.COLOR_TRANSFER_SDR ? "SDR" : "HDR10";
                boolean base10Supported = base
                        && (transfer == C.COLOR_TRANSFER_HLG ? hlg
                        : transfer == C.COLOR_TRANSFER_SDR || hdr10);
                enabled[3] = base10Supported;
                if (!base) values[3] += absent;
                else if (!base10Supported) values[3] += display;
            }
            // Protected sources leave only the auto entry selectable.
            if (source.drmInitData != null) {
                String protectedVideo = " · " + localize("защищённое видео",
                        "захищене відео", "protected video");
                for (int index = 1; index < enabled.length; index++) {
                    enabled[index] = false;
                    values[index] += protectedVideo;
                }
            }
        }
        int current = hdrPreference();
        // With a video loaded, the choice is stored under a per-source key; otherwise it becomes
        // the general default.
        String key = hasVideoUrl ? HybridHdr.sourceKey(main.url) : "video.hdr.preference";
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                main, android.R.layout.simple_list_item_single_choice, values) {
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public boolean isEnabled(int position) { return enabled[position]; }
            @Override
            public View getView(int position, View reuse, ViewGroup parent) {
                View view = super.getView(position, reuse, parent);
                view.setAlpha(enabled[position] ? 1f : 0.45f);
                return view;
            }
        };
        AlertDialog.Builder builder = PlaybackDialogs.builder(main)
                .setTitle(hdrTitle() + " · "
                        + localize(hasVideoUrl ? "это видео" : "по умолчанию",
                                hasVideoUrl ? "це відео" : "типово",
                                hasVideoUrl ? "this video" : "default"))
                .setSingleChoiceItems(adapter, current, (dialog, value) -> {
                    // Disabled rows can still deliver clicks here, so they are ignored explicitly;
                    // a restart follows only when the value changed.
                    if (!enabled[value]) return;
                    dialog.dismiss();
                    main.db.edit().putInt(key, value).apply();
                    if (current != value && player != null)
                        restartWithVideoPreference();
                }).setNegativeButton(android.R.string.cancel, null);
        // Removing the per-video key returns to the general preference; a restart happens only if
        // the effective preference actually differs.
        if (hasVideoUrl) builder.setNeutralButton(localize("Общий режим",
                "Загальний режим", "Use default"), (dialog, value) -> {
                    main.db.edit().remove(key).apply();
                    if (hdrPreference() != current && player != null)
                        restartWithVideoPreference();
                });
        builder.show();
    }

    /**
     * Needs a live player. It saves the position and replays the same URL so new video preferences
     * take effect; if playback was paused, the new player is paused and startup gating is told not
     * to start it.
     */
    private void restartWithVideoPreference() {
        boolean playing = player.getPlayWhenReady();
        main.initialPosition = player.getCurrentPosition();
        main.play(main.url, main.title);
        if (!playing && main.player != null) {
            startPlaying = false;
            main.player.pause();
        }
    }
    private String[] dolbyModes() { return new String[] {
            localize("Авто", "Авто", "Auto"),
            localize("P8.1 если поддерживается · без EL",
                    "P8.1 за підтримки · без EL", "Prefer P8.1 · discard EL"),
            localize("Базовый слой HDR10", "Базовий шар HDR10", "HDR10 base layer"),
            localize("Исходный P7 в DV-декодер · с EL",
                    "Вихідний P7 в DV-декодер · з EL", "Original P7 to DV decoder · keep EL"),
            localize("FEL · программное объединение BL+EL · эксперимент",
                    "FEL · програмне об'єднання BL+EL · експеримент",
                    "FEL · software BL+EL composition · experiment")};
    }

    private void chooseDolby() {
        int current = main.db.getInt("video.dolby.p7", 0);
        PlaybackDialogs.builder(main)
                .setTitle("Dolby Vision P7").setSingleChoiceItems(dolbyModes(), current, (dialog, which) -> {
                    dialog.dismiss();
                    // The FEL entry is refused with a message when its decoder is not available,
                    // before anything is stored.
                    if (which == FelVideoRenderer.PREFERENCE && !FelDecoder.AVAILABLE) {
                        main.say(localize(
                                "FEL-декодер недоступен для этой архитектуры",
                                "FEL-декодер недоступний для цієї архітектури",
                                "FEL decoder is unavailable for this architecture"));
                        return;
                    }
                    if (current == which) return;
                    main.db.edit().putInt("video.dolby.p7", which).apply();
                    if (player != null && dolby != null
                            && DolbySession.profile(dolby.source) == 7)
                        restartWithVideoPreference();
                }).show();
    }

    /**
     * Stores the picked index, marks the change as manual so held HDR modes may now switch,
     * re-applies the mode at once and reopens the settings list.
     */
    private void choose(String title, String[] values, int current, IntConsumer store) {
        PlaybackDialogs.builder(main).setTitle(title).setSingleChoiceItems(values, current, (dialog, which) -> {
            store.accept(which);
            manualDisplayChange = true;
            onFormat();
            dialog.dismiss();
            settings();
        }).show();
    }

    /**
     * Three decimals with trailing zeros and a bare dot stripped: 23.976 stays "23.976", 59.940
     * becomes "59.94" and 60.000 becomes "60".
     */
    private String number(float value) {
        return String.format(Locale.US, "%.3f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }

    private String modeLabel(DisplayPolicy.Mode mode) {
        return mode.width + " × " + mode.height + " · " + number(mode.hz) + " Hz";
    }

    /**
     * One-line summary with at most one picture label chosen in priority order: FEL output, Dolby
     * Vision when not on the base route, HDR10+ when kept and flagged, then PQ or HLG transfer.
     * The rate falls back to the estimate, and audio shows language (except "und"), codec and
     * channels.
     */
    String transportSummary() {
        if (player == null) return "";
        List<String> values = new ArrayList<>();
        Format video = player.getVideoFormat(), audio = player.getAudioFormat();
        if (video != null) {
            if (video.width > 0 && video.height > 0)
                values.add(video.width + " × " + video.height);
            if (dolby != null && dolby.felActive)
                values.add("FEL · " + dolby.felOutput);
            else if (dolby != null && DolbySession.profile(dolby.source) > 0
                    && dolby.route != DolbySession.BASE)
                values.add(DolbySession.profile(dolby.source) == 20
                        ? "Dolby Vision P20 · "
                        + localize("эксперимент", "експеримент", "experiment")
                        : "Dolby Vision");
            else if (dolby != null && dolby.keepPlus
                    && (dolby.flags & 0x40) != 0) values.add("HDR10+");
            else if (video.colorInfo != null
                    && video.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084)
                values.add("HDR10");
            else if (video.colorInfo != null
                    && video.colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG)
                values.add("HLG");
            float rate = video.frameRate > 0 ? video.frameRate : estimatedRate;
            if (rate > 0) values.add(number(rate) + " fps");
        }
        if (audio != null) {
            if (audio.language != null && !"und".equals(audio.language))
                values.add(main.audio.languageName(audio.language));
            if (audio.sampleMimeType != null) {
                // The MIME subtype is upper-cased and a few names are mapped, e.g. "audio/eac3"
                // becomes "EAC3" and then "E-AC-3".
                String codec = audio.sampleMimeType.replace("audio/", "").toUpperCase(Locale.ROOT);
                if ("MP4A-LATM".equals(codec)) codec = "AAC";
                else if ("EAC3".equals(codec)) codec = "E-AC-3";
                else if ("AC3".equals(codec)) codec = "AC-3";
                values.add(codec);
            }
            if (audio.channelCount > 0)
                values.add(audio.channelCount
                        + localize(" кан.", " кан.", " ch"));
        }
        return TextUtils.join("  ·  ", values);
    }

    private String codec(Format format) {
        String value = format.sampleMimeType == null ? "—" : format.sampleMimeType;
        return format.codecs != null ? value + " · " + format.codecs : value;
    }

    private String bitrate(long bitsPerSecond) {
        return bitsPerSecond > 0
                ? String.format(Locale.US, "%.2f Mbps", bitsPerSecond / 1_000_000.0)
                : "—";
    }

    /**
     * Dolby Vision is detected by MIME type or by a codecs string containing a known DV sample
     * entry, case-insensitively; transfer labels are only given to non-DV formats, and color space
     * and bit depth are appended for both.
     */
    private String color(Format format) {
        ColorInfo colorInfo = format.colorInfo;
        boolean dolbyVision = "video/dolby-vision".equals(format.sampleMimeType)
                || format.codecs != null && format.codecs.matches("(?i).*(dvhe|dvh1|dvav|dva1|dav1).*");
        String text = dolbyVision ? "Dolby Vision" : "—";
        if (colorInfo == null) return text;
        if (!dolbyVision) {
            if (colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084) text = "HDR · PQ";
            else if (colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG) text = "HDR · HLG";
            else if (colorInfo.colorTransfer != Format.NO_VALUE) text = "SDR";
        }
        if (colorInfo.colorSpace == C.COLOR_SPACE_BT2020) text += " · BT.2020";
        if (colorInfo.colorSpace == C.COLOR_SPACE_BT709) text += " · BT.709";
        if (colorInfo.lumaBitdepth > 0) text += " · " + colorInfo.lumaBitdepth + " bit";
        return text;
    }

    /**
     * Formats as h:mm:ss, e.g. 3,723,000 ms gives "1:02:03"; negative values, such as an unset
     * duration, show a dash.
     */
    private String time(long milliseconds) {
        if (milliseconds < 0) return "—";
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Needs a live player; builds the multi-line text the info panel refreshes each second.
     */
    private String report() {
        Format video = player.getVideoFormat(), audio = player.getAudioFormat();
        StringBuilder builder = new StringBuilder();
        Uri source = Uri.parse(main.url);
        String file = main.filename(source);
        builder.append(main.title);
        if (!main.title.equals(file)) builder.append("\n").append(file);
        builder.append(" · ").append(source.getScheme());
        if (fileSize > 0) builder.append(String.format(Locale.US, " · %.1f MiB",
                fileSize / (1024.0 * 1024.0)));
        // Average bitrate is bytes × 8000 / duration in ms; for example 900,000,000 bytes over
        // 3,600,000 ms gives 2,000,000 bit/s, shown as "2.00 Mbps".
        if (fileSize > 0 && player.getDuration() > 0)
            builder.append(" · ≈ ").append(bitrate((long) (fileSize * 8000.0
                    / player.getDuration())));
        if (video != null) {
            builder.append("\n").append(localize("Видео", "Відео", "Video"))
                    .append("   ").append(codec(video));
            if (video.width > 0 && video.height > 0)
                builder.append(" · ").append(video.width).append(" × ").append(video.height);
            float rate = video.frameRate > 0 ? video.frameRate : estimatedRate;
            if (rate > 0) builder.append(" · ").append(video.frameRate > 0 ? "" : "≈ ")
                    .append(number(rate)).append(" fps");
            if (video.bitrate > 0) builder.append(" · ").append(bitrate(video.bitrate));
            builder.append("\n").append(localize("Цвет файла", "Колір файлу", "Source color"))
                    .append("   ").append(color(dolby != null && dolby.source != null
                            ? dolby.source : video));
            if (videoDecoder != null) builder.append("\n")
                    .append(localize("Видеодекодер", "Відеодекодер", "Video decoder"))
                    .append("   ").append(videoDecoder);
        }
        if (video == null) {
            String unsupported = Main.unavailableVideo(player.getCurrentTracks());
            if (!unsupported.isEmpty()) builder.append("\n").append(localize(
                    "Видеодорожка не поддерживается", "Відеодоріжка не підтримується",
                    "Unsupported video track")).append(" · ").append(unsupported);
        }
        if (dolby != null) builder.append(dolby.status());
        if (audio != null) {
            builder.append("\n").append(localize("Аудио", "Аудіо", "Audio"))
                    .append("   ").append(codec(audio));
            if (audio.language != null) builder.append(" · ").append(audio.language);
            if (audio.channelCount > 0) builder.append(" · ").append(audio.channelCount)
                    .append(localize(" кан.", " кан.", " ch"));
            if (audio.sampleRate > 0) builder.append(" · ").append(audio.sampleRate).append(" Hz");
            if (audio.bitrate > 0) builder.append(" · ").append(bitrate(audio.bitrate));
            if (audioDecoder != null) builder.append("\n")
                    .append(localize("Аудиодекодер", "Аудіодекодер", "Audio decoder"))
                    .append("   ").append(audioDecoder);
        }
        String audioStatus = main.audio.status();
        // Only the part of the audio status from its AudioTrack section onward is appended.
        int tracks = audioStatus.indexOf("\nAudioTrack");
        if (tracks >= 0) builder.append(audioStatus.substring(tracks));
        DisplayPolicy.Mode display = mode(display().getMode());
        builder.append("\n").append(localize("Экран сейчас", "Екран зараз", "Current display"))
                .append("   ").append(modeLabel(display));
        // The requested mode is listed only while it differs from what the display is actually
        // showing.
        if (requested != null && requested.id != display.id)
            builder.append("\n").append(localize("Запрошено", "Запитано", "Requested"))
                    .append("   ").append(modeLabel(requested));
        DecoderCounters counters = player.getVideoDecoderCounters();
        if (counters != null) {
            // Counters are synced before reading so the rendered, dropped and skipped numbers are
            // current.
            counters.ensureUpdated();
            builder.append("\n").append(localize(
                    "Кадры · показано / потеряно / пропущено",
                    "Кадри · показано / втрачено / пропущено",
                    "Frames · rendered / dropped / skipped")).append("   ")
                    .append(counters.renderedOutputBufferCount).append(" / ")
                    .append(counters.droppedBufferCount).append(" / ")
                    .append(counters.skippedOutputBufferCount);
        }
        builder.append("\n").append(time(player.getCurrentPosition()))
                .append(" / ").append(time(player.getDuration()))
                .append("    ").append(localize("Буфер", "Буфер", "Buffer"))
                .append(" +").append(time(player.getTotalBufferedDuration()));
        return builder.toString();
    }

    /**
     * Kept as one instance so removeCallbacks in enablePlayback can cancel a pending poll.
     */
    private final Runnable checkMode = this::waitForMode;
    /**
     * Refreshes the report and re-posts itself every second only while a player exists and the
     * panel is showing, so the loop stops by itself once either goes away.
     */
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            if (player != null && infoDialog != null && infoDialog.isShowing()) {
                stats.setText(report());
                ui.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Toggles the info panel: a second call while it is showing closes it.
     */
    void showInfo() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
            return;
        }
        if (player == null || main.isFinishing()) return;
        stats = new TextView(main);
        stats.setTextSize(15);
        stats.setPadding(main.dp(18), main.dp(10),
                main.dp(18), main.dp(10));
        stats.setTextColor(0xfff4f5ff);
        if (!PlaybackDialogs.active(main)) stats.setBackgroundColor(0xe4242631);
        ScrollView scroll = new ScrollView(main);
        scroll.addView(stats);
        infoDialog = PlaybackDialogs.builder(main).setView(scroll).create();
        // Dismissal stops the refresh loop and drops the dialog and text view so the next showInfo
        // builds fresh ones.
        infoDialog.setOnDismissListener(dialog -> {
            ui.removeCallbacks(update);
            infoDialog = null;
            stats = null;
        });
        // Info, center and enter keys are consumed on both press and release but close the panel
        // only on release, so the press does not reach the player.
        infoDialog.setOnKeyListener((dialog, key, event) -> {
            if (key != KeyEvent.KEYCODE_INFO && key != KeyEvent.KEYCODE_DPAD_CENTER
                    && key != KeyEvent.KEYCODE_ENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss();
            return true;
        });
        infoDialog.show();
        Window window = infoDialog.getWindow();
        if (window != null) {
            // The panel sits in the top-end corner without dimming the video, no wider than 540 dp
            // or the screen width.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.TOP | Gravity.END);
            window.setLayout(Math.min(main.dp(540),
                    main.getResources().getDisplayMetrics().widthPixels),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // The first run fills the text at once and starts the one-second refresh loop.
        update.run();
    }
}
