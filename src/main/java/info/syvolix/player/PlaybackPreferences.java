/*
 * Reads the stored clock and buffer choices, applies the buffer to a player builder, and shows a
 * dialog to change them. Every read of the stored buffer goes through bufferMB, so a value outside
 * SIZES or above the heap-based cap counts as Auto (0).
 */
package info.syvolix.player;

import android.content.SharedPreferences;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

/** Clock and buffer preferences for the player. */
final class PlaybackPreferences {
    static final String CLOCK = "video.wallClock";
    static final String BUFFER = "video.bufferMB";
    static final int[] SIZES = {0, 5, 10, 30, 50, 80, 100, 200, 300, 400, 500, 700, 1000};

    private final Main app;

    PlaybackPreferences(Main app) { this.app = app; }

    /**
     * Half the maximum heap in decimal megabytes, at most 1000; for example, a 512 MiB heap
     * (536,870,912 bytes) gives 268.
     */
    static int maximumMB(long heap) { return (int) Math.min(1000, heap / 2 / 1_000_000); }
    static int bufferMB(SharedPreferences preferences) {
        int value = preferences.getInt(BUFFER, 0);
        int cap = maximumMB(Runtime.getRuntime().maxMemory());
        // With a cap of 268, a stored 300 is rejected and 0 is returned.
        for (int size : SIZES) if (size == value && size <= cap) return size;
        return 0; }

    /**
     * A positive disc buffer window takes precedence over the megabyte preference and sizes the
     * buffer by time alone.
     */
    ExoPlayer.Builder configure(ExoPlayer.Builder builder) { int disc = app.discMenu.bufferWindowMs();
        if (disc > 0) { int startup = DiscBufferWindow.startupMs(disc);
            return builder.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(disc, disc, startup, startup)
                    .setPrioritizeTimeOverSizeThresholds(true).build()); }
        int target = bufferMB(app.db); if (target <= 0) return builder;
        // Decimal megabytes are used here; the largest size, 1000, gives 1,000,000,000, which
        // still fits in an int. Time limits are a 50 s minimum, a 300 s maximum, 1 s to start and
        // 2 s after a rebuffer, with the byte target taking priority.
        builder.setLoadControl(new DefaultLoadControl.Builder().setTargetBufferBytes(target * 1_000_000)
                .setBufferDurationsMs(50_000, 300_000, 1_000, 2_000).setPrioritizeTimeOverSizeThresholds(false).build());
        return builder; }

    String title() { return app.l("Часы и буфер", "Годинник і буфер", "Clock and buffer"); }
    void open() {
        String clock = app.l("Часы во время просмотра", "Годинник під час перегляду", "Clock during playback");
        String buffer = app.l("Размер буфера", "Розмір буфера", "Buffer size");
        int selectedBuffer = bufferMB(app.db);
        String auto = app.l("Авто", "Авто", "Auto");
        String enabled = app.l("Вкл.", "Увімк.", "On");
        String disabled = app.l("Выкл.", "Вимк.", "Off");
        String[] entries = {clock + " · " + (app.db.getBoolean(CLOCK, true) ? enabled : disabled),
                buffer + " · " + (selectedBuffer == 0 ? auto : selectedBuffer + " MB")};
        PlaybackDialogs.builder(app).setTitle(title()).setItems(entries, (dialog, which) -> {
            if (which == 0) app.choice(clock, new String[]{disabled, enabled},
                    app.db.getBoolean(CLOCK, true) ? 1 : 0, selected -> {
                        app.db.edit().putBoolean(CLOCK, selected == 1).apply(); app.transport.updateWallClock(); });
            else { List<String> labels = new ArrayList<>();
                // Because SIZES is ascending, the allowed sizes form a prefix of it, so each
                // label's index equals its SIZES index, which the callback relies on when it reads
                // SIZES[selectedIndex].
                for (int size : SIZES) if (size <= maximumMB(Runtime.getRuntime().maxMemory()))
                    labels.add(size == 0 ? auto : size + " MB");
                int selected = labels.indexOf(selectedBuffer == 0 ? auto : selectedBuffer + " MB");
                app.choice(buffer, labels.toArray(new String[0]), selected, selectedIndex -> {
                    app.db.edit().putInt(BUFFER, SIZES[selectedIndex]).apply();
                    // The new size is saved at once but only takes effect when configure builds
                    // the next player.
                    if (app.player != null) app.say(app.l("Новый буфер будет использован при следующем открытии видео",
                            "Новий буфер діятиме при наступному відкритті відео",
                            "Buffer size applies the next time a video opens")); });
            } }).show(); }
}
