/*
 * Manages audio output, language, speed, equalizer, dynamics and sync settings for the player, and
 * shows the dialogs that change them. Settings live in the host's shared preferences; `builder`
 * reads them once per player and builds an `Output` holding that player's processors, timing and
 * sink, and `attach` then wires listeners and preferred languages onto the new player. Most
 * setting changes save a preference and call `rebuild`, which replays the current item through a
 * fresh builder so new processors take effect. Status and diagnostic text read the current
 * `Output` and the live `AudioTrack`.
 */
package info.syvolix.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

final class PlaybackAudio {
    /**
     * Preference keys; the band key is a prefix followed by the band index, for example
     * "audio.eq.band.0".
     */
    private static final String MODE = "audio.output", AUDIO_LANG = "audio.language", TEXT_LANG = "subtitle.language";
    private static final String EQ = "audio.eq", BAND = "audio.eq.band.", GAIN = "audio.gain", SYNC = "audio.syncMs";
    private static final String SPEED = "audio.speed";
    /**
     * Package-visible keys; the dialogs below also use the same strings as literals, so both
     * places must change together.
     */
    static final String CENTER = "audio.centerDb", DRC = "audio.drc", VOLUME = "audio.volumePercent";
    /**
     * Choices offered by `languageDialog`; the empty entry means no preferred language and is
     * shown as "Auto".
     */
    private static final String[] LANGUAGES = {"", "uk", "ru", "en", "de", "pl", "fr", "es", "it", "ja", "ko", "zh"};
    /**
     * `AUTO` is the default stored output mode; `CUSTOM` is the preset index that reads user bands
     * instead of `PRESETS` and is also the position of "Custom bands" in `presets()`.
     */
    private static final int PCM = 1, STEREO = 2, AUTO = 0, CUSTOM = 4;
    /**
     * Speeds offered in `speedDialog`; the saved speed is compared against these with `==` to find
     * the checked entry.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
    /**
     * Band gains in dB for presets 0 to 3, matching the first four `presets()` labels; preset 0 is
     * flat.
     */
    private static final int[][] PRESETS = {{0, 0, 0, 0, 0}, {-3, -2, 3, 3, 0}, {5, 3, 0, 0, 0}, {-2, 0, 1, 3, 4}};

    /**
     * Host activity, which owns the preferences (`db`), the current player and the play/say
     * helpers used throughout.
     */
    private final Main main;
    private final CaptionTiming captions;
    /**
     * Output state of the most recently built player; replaced by each `builder` call and cleared
     * by `release`, so readers copy it to a local first.
     */
    private Output output;

    /**
     * Per-player audio state filled partly in `builder`, partly in the sink factory callback, and
     * partly in the listeners added by `attach`.
     */
    private static final class Output {
        PcmDynamicsProcessor center;
        PcmDynamicsProcessor dynamics;
        PcmEffectProcessor effects;
        /**
         * Set from `onAudioTrackInitialized`; `status` uses it to label a non-PCM track as offload
         * or passthrough.
         */
        boolean offload;
        AudioOutputPolicy policy;
        SurroundSink surround;
        AudioSyncTiming timing;
        /**
         * Written by the audio track provider when the sink creates a track and read from dialogs;
         * `volatile` makes the latest track visible to the reading thread.
         */
        volatile AudioTrack track;
    }

    /**
     * Subtitle timing is owned here and survives `rebuild`, because `rebuild` copies its delay
     * onto the new player.
     */
    PlaybackAudio(Main host) { main = host; captions = new CaptionTiming(host); }
    String l(String ru, String uk, String en) { return main.l(ru, uk, en); }

    /**
     * Reads every audio preference once and turns it into an output policy and a processor chain
     * for one new player. Any processing (EQ preset, gain, DRC, center boost or volume other than
     * 100) is passed to `AudioOutputPolicy.resolve` along with the mode and saved speed. In forced
     * mode no processor is created. For example, volume 80 alone creates only the dynamics
     * processor. Preferences read here are fixed for the player's lifetime, which is why setting
     * changes call `rebuild`.
     */
    ExoPlayer.Builder builder(DataSource.Factory data) {
        int mode = main.db.getInt(MODE, AUTO);
        Output state = new Output();
        state.timing = new AudioSyncTiming(savedDelayMs());
        int preset = main.db.getInt(EQ, 0), gain = main.db.getInt(GAIN, 0);
        int drc = main.db.getInt(DRC, 0), center = main.db.getInt(CENTER, 0), volume = main.db.getInt(VOLUME, 100);
        // True as soon as any one setting leaves its neutral value; volume's neutral value is 100,
        // the others 0.
        boolean processing = preset != 0 || gain != 0 || drc != 0 || center != 0 || volume != 100;
        AudioOutputPolicy policy = AudioOutputPolicy.resolve(mode, processing,
                main.db.getFloat(SPEED, 1f));
        state.policy = policy;

        // EQ and gain share one processor, created only when either differs from neutral and the
        // policy is not forced.
        boolean effects = !policy.forced && (preset != 0 || gain != 0);
        boolean forceStereo = policy.stereo, decode = policy.decode;
        if (effects) state.effects = new PcmEffectProcessor(levels(preset), gain);
        // Center boost uses its own dynamics processor with only the center argument set, so it
        // can run before the stereo mixer.
        if (!policy.forced && center != 0) state.center = new PcmDynamicsProcessor(0, center, 100);
        if (!policy.forced && (drc != 0 || volume != 100)) state.dynamics = new PcmDynamicsProcessor(drc, 0, volume);

        // Must be assigned before `attach`, which reads `output` to reach this player's timing and
        // policy.
        this.output = state;
        DolbyRenderersFactory renderers = new DolbyRenderersFactory(main, state.timing) {
            @Override protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams) {
                // Float output is turned off whenever stereo mixing, effects or forced passthrough
                // apply, and playback params are turned off in forced mode.
                DefaultAudioSink.Builder sink = SurroundSink.builder(context, policy.forced)
                        .setEnableFloatOutput(enableFloatOutput && !forceStereo && !policy.effects && !policy.forced)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams && !policy.forced)
                        .setAudioTrackProvider((format, attributes, session) -> state.track =
                                DefaultAudioSink.AudioTrackProvider.DEFAULT.getAudioTrack(format, attributes, session));
                // The chain order matters. Center boost runs while the center channel still
                // exists, before the mixer folds it into stereo. EQ and gain then work on the
                // mixed signal, and dynamics and volume come last. Without any processors the sink
                // keeps its defaults.
                List<AudioProcessor> processors = new ArrayList<>();
                if (state.center != null) processors.add(state.center);
                if (forceStereo) processors.add(stereoProcessor());
                if (state.effects != null) processors.add(state.effects);
                if (state.dynamics != null) processors.add(state.dynamics);
                if (!processors.isEmpty()) sink.setAudioProcessors(processors.toArray(new AudioProcessor[0]));
                // When the policy demands decoding, the surround sink gets `SurroundSink.DECODE`
                // instead of the stored mode.
                state.surround = new SurroundSink(context, sink.build(), decode ? SurroundSink.DECODE : mode);
                return state.surround;
            }
        };
        // The Blu-ray extractor factory receives a flag that is true only when the
        // "video.dolby.p7" preference equals `FelVideoRenderer.PREFERENCE`.
        return new ExoPlayer.Builder(main, renderers).setMediaSourceFactory(
                new DefaultMediaSourceFactory(data, new BluRayExtractor.Factory(
                        main.db.getInt("video.dolby.p7", 0) == FelVideoRenderer.PREFERENCE)));
    }

    /**
     * Builds a mixer with one matrix for every input channel count from 1 to 32, so any decoded
     * layout can be folded to two channels. `StereoMix` derives the coefficients from the count
     * and the channel mask.
     */
    private static ChannelMixingAudioProcessor stereoProcessor() {
        ChannelMixingAudioProcessor mixer = new ChannelMixingAudioProcessor();
        for (int channels = 1; channels <= 32; channels++) {
            int mask = Util.getAudioTrackChannelConfig(channels);
            // explicit channel mask for ten-channel layouts
            if (channels == 10) mask = 737532;
            // unknown layouts are mixed as plain stereo
            if (Integer.bitCount(mask) != channels) mask = AudioFormat.CHANNEL_OUT_STEREO;
            mixer.putChannelMixingMatrix(new ChannelMixingMatrix(channels, 2, StereoMix.coefficients(channels, mask)));
        }
        return mixer;
    }

    /**
     * Must follow `builder` for the same player. It captures that build's `Output` in a local, so
     * these listeners keep updating their own player's state even after a later `rebuild` replaces
     * `output`.
     */
    void attach(ExoPlayer player) {
        captions.attach(player);
        Output state = output;
        player.addListener(new Player.Listener() { @Override public void onTracksChanged(Tracks tracks) {
            // Tells the sync timing whether any audio track is selected at all.
            state.timing.audioSelected = tracks.isTypeSelected(C.TRACK_TYPE_AUDIO); } });
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onAudioTrackInitialized(EventTime time, AudioSink.AudioTrackConfig config) {
                // Only the offload flag is kept; the rest of the config is just logged.
                state.offload = config.offload;
                Log.i("TZPlayer", "AudioTrack initialized: " + encodingName(config.encoding)
                        + " mask=0x" + Integer.toHexString(config.channelConfig)
                        + " rate=" + config.sampleRate + " offload=" + config.offload);
            }
        });
        // Applies both saved language preferences on top of the player's current parameters; empty
        // preferences leave the defaults untouched.
        TrackSelectionParameters.Builder selection = player.getTrackSelectionParameters().buildUpon();
        preferredLanguage(selection, false); preferredLanguage(selection, true);
        player.setTrackSelectionParameters(selection.build());
        // Speed comes from the resolved policy rather than straight from preferences, so the
        // policy can override the saved value.
        player.setPlaybackSpeed(state.policy.speed);
    }

    void cues(CueGroup cues) { captions.cue(cues); }
    int subtitleDelayMs() { return captions.delay(); }

    /**
     * Afterwards `status` and `diagnosticRoute` report no output until a new `builder` call.
     */
    void release() { captions.release(); output = null; }

    /**
     * Sets one preferred language, audio or text, from the matching preference; an empty string
     * means keep the player's default.
     */
    private void preferredLanguage(TrackSelectionParameters.Builder builder, boolean subtitle) {
        String language = main.db.getString(subtitle ? TEXT_LANG : AUDIO_LANG, "");
        if (subtitle) { if (!language.isEmpty()) builder.setPreferredTextLanguage(language); }
        else if (!language.isEmpty()) builder.setPreferredAudioLanguage(language);
    }

    /**
     * Position in this array is the stored mode value, so `settings` labels the current mode with
     * `modes()[mode]`; reordering entries would change what saved preferences mean.
     */
    private String[] modes() {
        return new String[]{
                l("Авто · passthrough при поддержке", "Авто · passthrough за підтримки",
                        "Auto · passthrough when supported"),
                l("Декодировать в PCM", "Декодувати у PCM", "Decode to PCM"),
                l("Стерео · сведение в два канала", "Стерео · зведення у два канали",
                        "Stereo · downmix to two channels"),
                l("Извлечь DTS core", "Витягти DTS core", "Extract DTS core"),
                "Dolby Digital (AC-3)", "Dolby Digital Plus (E-AC-3)", "DTS 5.1",
                l("Принудительный passthrough", "Примусовий passthrough", "Force passthrough")
        };
    }

    /**
     * Shows only the modes `SurroundSink.selectable` allows and maps the picked row back to its
     * mode value through `values`. If the current mode is hidden, `indexOf` gives -1 and no row is
     * checked.
     */
    private void chooseOutput(String title, int current, IntConsumer change) {
        String[] labels = modes();
        ArrayList<String> visible = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        for (int value = 0; value < labels.length; value++) {
            if (SurroundSink.selectable(main, value)) { visible.add(labels[value]); values.add(value); }
        }
        choose(title, visible.toArray(new String[0]), values.indexOf(current),
                position -> change.accept(values.get(position)));
    }

    /**
     * Main menu. Each label shows its current value, and row positions match the `switch` cases
     * below. Speed shows 1× while forced passthrough is stored, whatever speed is saved.
     */
    void settings() {
        String[] commands = {
                l("Аудиовыход", "Аудіовихід", "Audio output"),
                l("Язык звука", "Мова звуку", "Audio language"),
                l("Язык субтитров", "Мова субтитрів", "Subtitle language"),
                l("Скорость", "Швидкість", "Playback speed"),
                l("Текущий аудиовыход", "Поточний аудіовихід", "Current audio output"),
                l("Эквалайзер и усиление PCM", "Еквалайзер та підсилення PCM",
                        "PCM equalizer and gain"),
                l("Задержка субтитров", "Затримка субтитрів", "Subtitle delay"),
                l("Синхронизация звука", "Синхронізація звуку", "Audio sync"),
                l("Громкость, DRC и диалоги", "Гучність, DRC та діалоги", "Volume, DRC and dialogue")
        };
        int mode = main.db.getInt(MODE, AUTO);
        float savedSpeed = main.db.getFloat(SPEED, 1f);
        String[] labels = {commands[0] + " · " + modes()[mode],
                commands[1] + " · " + languageName(main.db.getString(AUDIO_LANG, "")),
                commands[2] + " · " + languageName(main.db.getString(TEXT_LANG, "")),
                commands[3] + " · " + speedLabel(mode == AudioOutputPolicy.FORCE ? 1f : savedSpeed), commands[4], commands[5],
                commands[6] + " · " + captions.delay() + " ms",
                commands[7] + " · " + syncValue(savedDelayMs()), commands[8]};
        PlaybackDialogs.builder(main).setTitle(
                l("Звук и воспроизведение", "Звук і відтворення", "Sound and playback"))
                .setItems(labels, (dialog, position) -> {
                    switch (position) {
                        // Picking the mode already stored does nothing. Otherwise the mode is
                        // saved and the player rebuilt, and entering forced passthrough also shows
                        // its notice.
                        case 0: chooseOutput(commands[0], mode, selected -> {
                            if (mode == selected) return;
                            main.db.edit().putInt(MODE, selected).apply();
                            rebuild(); if (selected == AudioOutputPolicy.FORCE) showForcedNotice();
                        }); break;
                        case 1: languageDialog(commands[1], false); break;
                        case 2: languageDialog(commands[2], true); break;
                        case 3: speedDialog(commands[3], savedSpeed); break;
                        // Status is computed when the row is opened, so it reflects the live track
                        // at that moment.
                        case 4: PlaybackDialogs.builder(main).setTitle(commands[4]).setMessage(status())
                                    .setPositiveButton(android.R.string.ok, null).show(); break;
                        case 5: effectSettings(); break;
                        case 6: subtitleDelay(commands[6]); break;
                        case 7: audioSync(commands[7]); break;
                        case 8: dynamicsSettings(); break;
                        default: break;
                    }
                }).show();
    }

    /**
     * True when the stored output mode is forced passthrough; used to disable speed and effect
     * settings and to prefix status with the notice.
     */
    private boolean forced() { return main.db.getInt(MODE, AUTO) == AudioOutputPolicy.FORCE; }

    private String forcedNotice() {
        return l(
                "Dolby/DTS передаются без перекодирования, даже если Android не заявляет поддержку. " +
                        "Ресивер/ТВ и соединение должны поддерживать исходный формат; иначе возможны тишина или ошибка. " +
                        "EQ, DRC, усиление диалогов и громкость PCM отключены, скорость — 1×. " +
                        "Сохранённые настройки вернутся после выхода из этого режима. AAC, MP3 и другие форматы " +
                        "без bitstream-выхода декодируются в PCM. Громкость регулируйте на ресивере/ТВ.",
                "Dolby/DTS передаються без перекодування, навіть якщо Android не заявляє підтримку. " +
                        "Ресивер/ТБ і з’єднання мають підтримувати вихідний формат; інакше можливі тиша або помилка. " +
                        "EQ, DRC, підсилення діалогів і гучність PCM вимкнені, швидкість — 1×. " +
                        "Збережені налаштування повернуться після виходу з цього режиму. AAC, MP3 та інші формати " +
                        "без bitstream-виходу декодуються у PCM. Гучність регулюйте на ресивері/ТБ.",
                "Dolby/DTS are sent unchanged even when Android does not advertise support. " +
                        "The receiver/TV and connection must support the source format; otherwise silence or an error can occur. " +
                        "EQ, DRC, dialogue boost and PCM volume are disabled; speed is 1×. " +
                        "Saved settings return when you leave this mode. AAC, MP3 and other formats without bitstream output " +
                        "decode to PCM. Control volume on the receiver/TV.");
    }

    private void showForcedNotice() {
        PlaybackDialogs.builder(main).setTitle(modes()[AudioOutputPolicy.FORCE])
                .setMessage(forcedNotice()).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Explains the PCM requirement for processing. In forced mode the forced-passthrough text is
     * shown instead, since processing is disabled there.
     */
    private String processingNotice() {
        if (forced()) return forcedNotice();
        return l(
                "Обработка и громкость плеера требуют PCM. Авто и bitstream-режимы при обработке " +
                        "используют стерео PCM; для многоканального PCM выберите «Декодировать в PCM». " +
                        "Atmos/DTS:X через passthrough при этом недоступны. Без обработки громкость " +
                        "passthrough регулируется ресивером/ТВ. Центр усиливается только при наличии " +
                        "отдельного центрального канала.",
                "Обробка та гучність плеєра потребують PCM. Авто й bitstream-режими під час обробки " +
                        "використовують стерео PCM; для багатоканального PCM виберіть «Декодувати у PCM». " +
                        "Atmos/DTS:X через passthrough тоді недоступні. Без обробки гучність passthrough " +
                        "регулюється ресивером/ТВ. Центр підсилюється лише за наявності окремого центрального каналу.",
                "Processing and player volume require PCM. Auto and bitstream modes use stereo PCM while processing; " +
                        "select Decode to PCM for multichannel PCM. Atmos/DTS:X passthrough is then unavailable. " +
                        "Without processing, passthrough volume is controlled by the receiver/TV. " +
                        "Center boost requires a discrete center channel.");
    }

    /**
     * Menu for PCM volume, DRC and center boost. Each change goes through `changeProcessing`,
     * which saves it and rebuilds the player.
     */
    void dynamicsSettings() {
        String[] drcModes = {l("Выкл.", "Вимк.", "Off"),
                l("Умеренный", "Помірний", "Moderate"),
                l("Ночной", "Нічний", "Night")};
        String[] labels = {l("Громкость PCM", "Гучність PCM", "PCM volume") + " · "
                + main.db.getInt("audio.volumePercent", 100) + "%",
                "DRC · " + drcModes[Math.max(0, Math.min(2,
                        main.db.getInt("audio.drc", 0)))],
                l("Центральный канал", "Центральний канал", "Center channel") + " · "
                + db(main.db.getInt("audio.centerDb", 0)),
                l("Как работает обработка", "Як працює обробка", "How processing works"),
                l("Выключить всю обработку", "Вимкнути всю обробку", "Disable all processing")};
        PlaybackDialogs.builder(main)
                .setTitle(l("Громкость, DRC и диалоги", "Гучність, DRC та діалоги", "Volume, DRC and dialogue"))
                .setItems(labels, (dialog, position) -> {
                    if (position == 0) {
                        // Offers 0% to 100% in 5% steps (21 entries); the checked row is volume /
                        // 5, so 75% checks row 15.
                        String[] percents = new String[21];
                        for (int step = 0; step < 21; step++) percents[step] = step * 5 + "%";
                        choose(labels[0] + " · PCM", percents,
                                main.db.getInt("audio.volumePercent", 100) / 5,
                                selected -> changeProcessing("audio.volumePercent", selected * 5));
                    }
                    if (position == 1) choose("DRC · PCM", drcModes,
                            main.db.getInt("audio.drc", 0),
                            selected -> changeProcessing("audio.drc", selected));
                    // Center boost is offered from 0 to +12 dB.
                    if (position == 2) levelsDialog(labels[2], main.db.getInt("audio.centerDb", 0),
                            0, 12, selected -> changeProcessing("audio.centerDb", selected));
                    if (position == 3) PlaybackDialogs.builder(main).setMessage(processingNotice())
                            .setPositiveButton(android.R.string.ok, null).show();
                    // Resets volume, DRC, center, EQ preset, gain and speed together. Custom band
                    // values and the output mode are kept, so choosing "Custom bands" later brings
                    // the old bands back.
                    if (position == 4) { main.db.edit().putInt("audio.drc", 0)
                            .putInt("audio.centerDb", 0).putInt("audio.volumePercent", 100)
                            .putInt("audio.eq", 0).putInt("audio.gain", 0)
                            .putFloat(SPEED, 1f).apply(); rebuild(); }
                })
                .setNeutralButton(l("PCM / passthrough", "PCM / passthrough", "PCM / passthrough"),
                        (dialog, button) -> PlaybackDialogs.builder(main).setMessage(processingNotice())
                                .setPositiveButton(android.R.string.ok, null).show()).show();
    }

    /**
     * Processors are created only in `builder`, so a saved change needs `rebuild` before it can be
     * heard.
     */
    private void changeProcessing(String key, int value) {
        main.db.edit().putInt(key, value).apply();
        main.say(l("Обработка звука · PCM", "Обробка звуку · PCM", "Audio processing · PCM"));
        rebuild();
    }

    /**
     * Stored sync delay passed through `AudioSyncTiming.bounded`, so an out-of-range stored value
     * is clamped before use.
     */
    private int savedDelayMs() {
        return AudioSyncTiming.bounded(main.db.getInt(SYNC, 0));
    }

    /**
     * Adds a plus sign only to positive values: 50 gives "+50 ms", -50 gives "-50 ms", 0 gives "0
     * ms".
     */
    private String syncValue(int milliseconds) {
        return (milliseconds > 0 ? "+" : "") + milliseconds
                + l(" мс", " мс", " ms");
    }

    /**
     * Steps audio sync by 50 ms, accepts an exact value or resets it. The change applies to the
     * running player without a rebuild by updating the live timing object.
     */
    private void audioSync(String title) {
        String enter = l("Ввести точное значение", "Ввести точне значення", "Enter exact value");
        String[] labels = {l("Звук раньше", "Звук раніше", "Earlier audio")
                + " (" + syncValue(-50) + ")",
                l("Звук позже", "Звук пізніше", "Later audio")
                        + " (" + syncValue(50) + ")", enter,
                l("Сбросить", "Скинути", "Reset") + " (" + syncValue(0) + ")"};
        // Items are set with no listener and the list's own click listener is installed below, so
        // picking a step leaves the dialog open for repeated presses.
        AlertDialog dialog = PlaybackDialogs.builder(main).setTitle(title + " · " + syncValue(savedDelayMs()))
                .setItems(labels, null).setNegativeButton(l("Закрыть", "Закрити", "Close"), null).show();
        // Clamps, saves, pushes the value into the current player's timing if one exists, and
        // shows the result in the title.
        IntConsumer apply = milliseconds -> {
            int bounded = AudioSyncTiming.bounded(milliseconds);
            main.db.edit().putInt(SYNC, bounded).apply();
            Output state = output;
            if (state != null) state.timing.delayMs = bounded;
            dialog.setTitle(title + " · " + syncValue(bounded));
        };
        dialog.getListView().setOnItemClickListener((list, view, position, id) -> {
            if (position == 2) enterDelay(enter, apply);
            else if (position == 3) apply.accept(0);
            else apply.accept(savedDelayMs() + (position == 0 ? -50 : 50));
        });
    }

    /**
     * Numeric entry for the sync delay; signed input is allowed because negative values play audio
     * earlier.
     */
    private void enterDelay(String title, IntConsumer apply) {
        EditText input = new EditText(main);
        input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED); input.setText(Integer.toString(savedDelayMs()));
        input.selectAll();
        String hint = syncValue(-2000) + " … " + syncValue(2000);
        AlertDialog dialog = PlaybackDialogs.builder(main).setTitle(title).setView(input)
                .setMessage(l("Минус — звук раньше, плюс — позже.",
                        "Мінус — звук раніше, плюс — пізніше.",
                        "Negative plays audio earlier, positive plays it later.") + "\n" + hint)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null).show();
        // The OK handler is replaced after `show`, so invalid input keeps the dialog open with an
        // error instead of closing it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                int value = Integer.parseInt(input.getText().toString().trim());
                // Accepts only values that `bounded` leaves unchanged, so out-of-range numbers are
                // rejected rather than silently clamped.
                if (value == AudioSyncTiming.bounded(value)) { apply.accept(value); dialog.dismiss(); return; }
            } catch (NumberFormatException ignored) {}
            input.setError(hint);
        });
    }

    /**
     * Needs a player. The current delay is checked only if it matches a listed value exactly;
     * otherwise the 0 ms row is checked.
     */
    private void subtitleDelay(String title) {
        if (main.player == null) { main.say(l("Откройте видео",
                "Відкрийте відео", "Open a video first")); return; }
        int[] values = {0, 50, 100, 200, 300, 500, 750, 1000, 1500, 2000, 3000, 5000};
        String[] labels = new String[values.length]; int selected = 0;
        for (int i = 0; i < values.length; i++) {
            labels[i] = values[i] + " ms"; if (values[i] == captions.delay()) selected = i;
        }
        choose(title, labels, selected, position -> captions.setDelay(values[position]));
    }

    private int[] levels(int preset) {
        return equalizerLevels(main.db, preset);
    }

    /**
     * Returns the band gains for a preset. Built-in presets are cloned so callers such as `bands`
     * can edit the array without changing `PRESETS`. `CUSTOM` reads one saved value per
     * `PcmEqualizer.HZ` entry, defaulting to 0 dB. `preset` must be in 0..4.
     */
    static int[] equalizerLevels(SharedPreferences preferences, int preset) {
        if (preset != CUSTOM) return PRESETS[preset].clone();
        int[] values = new int[PcmEqualizer.HZ.length];
        for (int index = 0; index < values.length; index++) {
            values[index] = preferences.getInt(BAND + index, 0);
        }
        return values;
    }

    private String[] presets() {
        return new String[]{l("Выкл.", "Вимк.", "Off"),
                l("Диалоги", "Діалоги", "Dialogue"),
                l("Бас", "Бас", "Bass"),
                l("Высокие частоты", "Високі частоти", "Treble"),
                l("Свои полосы", "Власні смуги", "Custom bands")};
    }

    /**
     * Signed dB label: 3 gives "+3 dB", -2 gives "-2 dB".
     */
    private static String db(int value) {
        return (value > 0 ? "+" : "") + value + " dB";
    }

    /**
     * EQ menu. Choosing a preset saves and rebuilds; choosing `CUSTOM` also opens the band editor
     * so the user can shape it right away.
     */
    private void effectSettings() {
        int preset = main.db.getInt(EQ, 0), gain = main.db.getInt(GAIN, 0);
        String[] labels = {l("Профиль", "Профіль", "Preset") + " · "
                + presets()[preset], presets()[4],
                l("Усиление", "Підсилення", "Gain") + " · " + db(gain),
                l("Состояние", "Стан", "Status") + " · " + effectState()};
        PlaybackDialogs.builder(main).setTitle(l("Эффекты PCM", "Ефекти PCM", "PCM effects"))
                .setItems(labels, (dialog, position) -> {
                    if (position == 0) choose(labels[0], presets(), preset, selected -> {
                        main.db.edit().putInt(EQ, selected).apply();
                        rebuild(); if (selected == CUSTOM) bands();
                    });
                    if (position == 1) bands();
                    // Gain is offered from 0 to +12 dB.
                    if (position == 2) levelsDialog(labels[2], gain, 0, 12, value -> {
                        main.db.edit().putInt(GAIN, value).apply(); rebuild();
                    });
                    if (position == 3) PlaybackDialogs.builder(main).setTitle(labels[3])
                            .setMessage(status()).setPositiveButton(android.R.string.ok, null).show();
                }).show();
    }

    /**
     * Band editor. It starts from the current preset's levels, so opening it from "Bass" begins
     * with that curve. Edits change only the local `gains` array until Apply, which saves every
     * band, switches the preset to `CUSTOM` and rebuilds. Cancel discards the changes.
     */
    private void bands() {
        int[] gains = levels(main.db.getInt(EQ, 0));
        LinearLayout layout = new LinearLayout(main); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(main.dp(22), main.dp(6), main.dp(22), main.dp(6));
        ScrollView scroll = new ScrollView(main); scroll.addView(layout); SeekBar[] bars = new SeekBar[gains.length];
        for (int band = 0; band < gains.length; band++) {
            TextView label = new TextView(main); label.setTextSize(16); label.setTextColor(0xfff2f5fc);
            String name = PcmEqualizer.HZ[band] + " Hz";
            label.setText(name + "  ·  " + db(gains[band])); layout.addView(label);
            // Seek bars run 0..24 and map to -12..+12 dB by subtracting 12. For example, progress
            // 15 is +3 dB.
            SeekBar bar = new SeekBar(main); bars[band] = bar; bar.setMax(24); bar.setKeyProgressIncrement(1);
            bar.setProgress(gains[band] + 12); bar.setContentDescription(name);
            layout.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, main.dp(42)));
            final int index = band;
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                    gains[index] = progress - 12; label.setText(name + "  ·  " + db(gains[index])); }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
        TextView hint = new TextView(main); hint.setText(l(
                "Применяется при декодировании в PCM.", "Застосовується під час декодування в PCM.", "Applied when decoding to PCM.")); layout.addView(hint);
        AlertDialog dialog = PlaybackDialogs.builder(main).setTitle(presets()[CUSTOM])
                .setView(scroll)
                .setPositiveButton(l("Применить", "Застосувати", "Apply"), (current, button) -> {
                    SharedPreferences.Editor editor = main.db.edit().putInt(EQ, CUSTOM);
                    for (int index = 0; index < gains.length; index++) editor.putInt(BAND + index, gains[index]);
                    editor.apply(); rebuild();
                }).setNegativeButton(android.R.string.cancel, null).setNeutralButton("0 dB", null).create();
        dialog.setOnShowListener(current -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> {
                // Setting progress 12 fires `onProgressChanged`, which also sets each stored gain
                // to 0 and updates the labels.
                for (SeekBar bar : bars) bar.setProgress(12);
            });
            bars[0].requestFocus();
        });
        dialog.show();
    }

    /**
     * Lists every whole dB from `minimum` to `maximum` and converts between value and row by
     * offset: with 0..12 and current 6, row 6 is checked and row 6 returns 6.
     */
    private void levelsDialog(String title, int current, int minimum, int maximum, IntConsumer change) {
        String[] labels = new String[maximum - minimum + 1];
        for (int value = minimum; value <= maximum; value++) labels[value - minimum] = db(value);
        choose(title, labels, current - minimum, position -> change.accept(position + minimum));
    }

    /**
     * Checks run in order: forced mode, then no EQ and gain, then whether this player has an
     * effects processor, then what that processor has reported. The last step appends the bands it
     * skipped.
     */
    private String effectState() {
        if (forced()) return l("отключено: принудительный passthrough",
                "вимкнено: примусовий passthrough", "disabled: forced passthrough");
        if (main.db.getInt(EQ, 0) == 0 && main.db.getInt(GAIN, 0) == 0) return presets()[0];
        Output state = output;
        PcmEffectProcessor effects = state == null ? null : state.effects;
        if (effects == null) return l("ожидает воспроизведения PCM",
                "очікує відтворення PCM", "waiting for PCM playback");
        if (effects.unsupported) return l("формат PCM не поддерживается",
                "формат PCM не підтримується", "PCM format unsupported");
        if (!effects.processed) return l("ожидает аудиоданных",
                "очікує аудіоданих", "waiting for audio samples");
        String text = l("применено", "застосовано", "applied");
        return effects.skipped.isEmpty() ? text : text + " · " + l("недоступно",
                "недоступно", "unavailable") + " " + effects.skipped;
    }

    /**
     * Single-choice dialog that closes before running the action, so an action may open another
     * dialog. A `checked` of -1 leaves every row unchecked.
     */
    private void choose(String title, String[] labels, int checked, IntConsumer action) {
        PlaybackDialogs.builder(main).setTitle(title).setSingleChoiceItems(labels, checked, (dialog, position) -> { dialog.dismiss(); action.accept(position); })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Track label, for example "#2 · Commentary · English (en)"; a missing or blank label is left
     * out, and an unknown language gets a placeholder.
     */
    String trackName(Format format, int index) {
        String tag = languageTag(format.language);
        String language = tag.isEmpty() ? l("Язык не указан", "Мову не вказано", "Language unspecified") : languageName(tag) + " (" + tag + ")";
        String label = format.label == null ? "" : format.label.trim();
        return "#" + index + " · " + (label.isEmpty() ? "" : label + " · ") + language;
    }

    /**
     * Normalizes a language code. Null, empty and "und" become empty; underscores become hyphens
     * and the code is lowercased. A few three-letter primary codes are mapped to two letters, and
     * any region suffix is kept: "ENG_us" gives "en-us".
     */
    static String languageTag(String language) {
        if (language == null || language.isEmpty() || language.equalsIgnoreCase("und")) return "";
        String value = language.replace('_', '-').toLowerCase(Locale.ROOT);
        String primary = value.split("-")[0];
        primary = switch (primary) {
            case "deu", "ger" -> "de";
            case "eng" -> "en";
            case "fra", "fre" -> "fr";
            case "rus" -> "ru";
            case "ukr" -> "uk";
            default -> primary;
        };
        int separator = value.indexOf('-');
        return primary + (separator >= 0 ? value.substring(separator) : "");
    }

    String languageName(String language) {
        // Display name in the first locale of the app configuration; an empty code is shown as
        // "Auto".
        return language.isEmpty() ? l("Авто", "Авто", "Auto") : Locale.forLanguageTag(languageTag(language)).getDisplayLanguage(main.getResources().getConfiguration().getLocales().get(0));
    }

    /**
     * Saves the chosen language and, if a player exists, applies it at once. Overrides for that
     * track type are cleared and the type is re-enabled, because a manual track pick or disabled
     * subtitles would otherwise hide the new preference. "Auto" restores the preferred languages
     * of a fresh builder built from the host context.
     */
    private void languageDialog(String title, boolean subtitles) {
        String key = subtitles ? TEXT_LANG : AUDIO_LANG;
        String[] labels = new String[LANGUAGES.length];
        for (int index = 0; index < labels.length; index++) labels[index] = languageName(LANGUAGES[index]);
        choose(title, labels, Arrays.asList(LANGUAGES).indexOf(main.db.getString(key, "")), position -> {
            String language = LANGUAGES[position];
            main.db.edit().putString(key, language).apply();
            if (main.player == null) return;
            int track = subtitles ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
            TrackSelectionParameters.Builder builder = main.player.getTrackSelectionParameters()
                    .buildUpon().clearOverridesOfType(track).setTrackTypeDisabled(track, false);
            TrackSelectionParameters defaults = new TrackSelectionParameters.Builder(main).build();
            if (subtitles) {
                if (language.isEmpty()) builder.setPreferredTextLanguages(defaults.preferredTextLanguages.toArray(new String[0]));
                else builder.setPreferredTextLanguage(language);
            } else if (language.isEmpty()) {
                builder.setPreferredAudioLanguages(defaults.preferredAudioLanguages.toArray(new String[0]));
            } else builder.setPreferredAudioLanguage(language);
            main.player.setTrackSelectionParameters(builder.build());
        });
    }

    /**
     * Drops a trailing ".0": 1.0 gives "1×", 1.25 gives "1.25×".
     */
    private static String speedLabel(float value) {
        return Float.toString(value).replaceAll("\\.0$", "") + "×";
    }

    /**
     * Speed is locked in forced mode. `AudioOutputPolicy.resolve` receives the saved speed, so
     * moving to or from 1× rebuilds the player to re-resolve the output path. Moving between two
     * other speeds only changes the running player's speed.
     */
    private void speedDialog(String title, float current) {
        if (forced()) { showForcedNotice(); return; }
        String[] labels = new String[SPEEDS.length]; int checked = 0;
        for (int index = 0; index < SPEEDS.length; index++) {
            labels[index] = speedLabel(SPEEDS[index]);
            if (SPEEDS[index] == current) checked = index;
        }
        choose(title, labels, checked, position -> {
            float value = SPEEDS[position];
            if (value == current) return;
            main.db.edit().putFloat(SPEED, value).apply();
            if (main.player == null) return;
            if (current == 1f || value == 1f) rebuild();
            else main.player.setPlaybackSpeed(value);
        });
    }

    /**
     * Recreates the player with current preferences while keeping the user's place. Play state,
     * position, track selection and subtitle delay are read before `main.play` replaces
     * `main.player`, then applied to the new player. Position is restored only when the item is
     * seekable. It does nothing when no player exists or the new one failed to start.
     */
    private void rebuild() {
        ExoPlayer old = main.player; if (old == null) return;
        boolean ready = old.getPlayWhenReady(), seekable = old.isCurrentMediaItemSeekable(); long position = old.getCurrentPosition();
        TrackSelectionParameters parameters = old.getTrackSelectionParameters(); int delay = captions.delay();
        main.play(main.url, main.title); if (main.player == null) return;
        main.player.setTrackSelectionParameters(parameters); if (seekable) main.player.seekTo(position);
        main.player.setPlayWhenReady(ready); captions.setDelay(delay);
    }

    /**
     * Diagnostic text with the policy, the active surround route, sync, and the live track's
     * format if it has one.
     */
    String diagnosticRoute() {
        if (output == null) return "";
        String text = "Audio output policy · " + (output.policy.forced
                ? "forced passthrough; advertised capabilities bypassed; PCM DSP disabled; speed 1x; "
                + "no surround transcoding" : modes()[main.db.getInt(MODE, AUTO)])
                + "\n" + (output.surround == null ? "" : output.surround.active) + "\n" + syncStatus();
        AudioTrack active = output.track;
        if (active == null) return text;
        try { text += "\nAudioTrack · " + encodingName(active.getAudioFormat()) + " · "
                + active.getChannelCount() + " ch · " + active.getSampleRate() + " Hz"; }
        catch (IllegalStateException ignored) {}
        return text;
    }

    /**
     * User-facing status: forced-mode notice first if that mode is set, then sync, source format,
     * surround route and the live track. When the track is missing or not initialized, the text
     * stops after "AudioTrack". The DRC, center and EQ lines follow only when the track could be
     * read.
     */
    String status() {
        ExoPlayer player = main.player;
        String unavailable = l("нет данных", "немає даних", "unavailable");
        Format format = player == null ? null : player.getAudioFormat();
        StringBuilder text = new StringBuilder();
        if (forced()) text.append(forcedNotice()).append("\n\n");
        text.append(syncStatus()).append("\n")
                .append(l("Источник", "Джерело", "Source")).append(" · ");
        if (format == null) text.append(unavailable);
        else {
            text.append(format.sampleMimeType == null ? unavailable : format.sampleMimeType);
            if (format.channelCount > 0) text.append(" · ").append(channelCount(format.channelCount));
            if (format.sampleRate > 0) text.append(" · ").append(format.sampleRate).append(" Hz");
        }
        if (output != null && output.surround != null && !output.surround.active.isEmpty())
            text.append("\n").append(output.surround.active);
        text.append("\nAudioTrack · ");
        AudioTrack active = player == null || output == null ? null : output.track;
        if (active == null || active.getState() != AudioTrack.STATE_INITIALIZED) return text.append(unavailable).toString();
        try {
            int encoding = active.getAudioFormat(); text.append(encodingName(encoding));
            // Channel count is shown only for PCM; encoded streams are labelled offload or
            // passthrough from the flag set in `attach`.
            if (Util.isEncodingLinearPcm(encoding)) text.append(" · ").append(channelCount(active.getChannelCount()));
            else text.append(output.offload ? " · offload" : " · passthrough");
            text.append(" · ").append(active.getSampleRate()).append(" Hz");
            AudioDeviceInfo device = active.getRoutedDevice();
            if (device != null) text.append("\n").append(l("Устройство", "Пристрій", "Device")).append(" · ")
                    .append(device.getProductName()).append(" (").append(routeName(device.getType())).append(")");
        } catch (IllegalStateException ignored) { return text.append(" · ").append(unavailable).toString(); }
        text.append("\nDRC · ").append(main.db.getInt("audio.drc", 0))
                .append(" · ").append(main.db.getInt("audio.volumePercent", 100)).append("%");
        // Center boost is reported as unavailable when its processor found no center channel
        // (index below 0).
        if (output != null && output.center != null) text.append("\nCenter · ")
                .append(output.center.centerIndex >= 0 ? db(main.db.getInt("audio.centerDb", 0)) : unavailable);
        if (output != null && output.dynamics != null) text.append(" · PCM DSP ")
                .append(output.dynamics.processed ? "active" : "pending");
        return text.append("\nPCM EQ · ").append(presets()[main.db.getInt(EQ, 0)])
                .append(" · ").append(db(main.db.getInt(GAIN, 0))).append(" · ")
                .append(effectState()).toString();
    }

    private String syncStatus() {
        return l("Синхронизация звука", "Синхронізація звуку", "Audio sync")
                + " · " + syncValue(savedDelayMs());
    }

    private String channelCount(int channels) {
        return channels + l(" кан.", " кан.", " ch");
    }

    /**
     * Names common digital output routes; any other type is shown as its numeric value.
     */
    private static String routeName(int type) {
        return switch (type) {
            case AudioDeviceInfo.TYPE_HDMI -> "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC";
            case AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI eARC";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL -> "S/PDIF";
            default -> Integer.toString(type);
        };
    }

    /**
     * Names known encodings; others are shown as "AudioFormat #" followed by the number.
     */
    private static String encodingName(int encoding) {
        return switch (encoding) {
            case C.ENCODING_PCM_16BIT -> "PCM 16-bit";
            case AudioFormat.ENCODING_PCM_24BIT_PACKED -> "PCM 24-bit";
            case AudioFormat.ENCODING_PCM_32BIT -> "PCM 32-bit";
            case C.ENCODING_PCM_FLOAT -> "PCM float";
            case C.ENCODING_PCM_8BIT -> "PCM 8-bit";
            case C.ENCODING_AC3 -> "AC-3";
            case C.ENCODING_E_AC3 -> "E-AC-3";
            case C.ENCODING_E_AC3_JOC -> "E-AC-3 JOC";
            case C.ENCODING_AC4 -> "AC-4";
            case C.ENCODING_DTS -> "DTS";
            case C.ENCODING_DTS_HD -> "DTS-HD";
            case C.ENCODING_DTS_UHD_P2 -> "DTS-UHD P2";
            case C.ENCODING_DOLBY_TRUEHD -> "Dolby TrueHD";
            default -> "AudioFormat #" + encoding;
        };
    }
}
