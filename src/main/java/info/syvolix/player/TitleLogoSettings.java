/*
 * Shows a two-option chooser for the title logo on pause, with on as the default. Choosing an
 * option stores true for option 1 under KEY and reloads the title art at once.
 */
package info.syvolix.player;

final class TitleLogoSettings {
    static final String KEY = "video.pauseTitleLogo";

    static String title(Main app) {
        return app.l("Логотип названия на паузе", "Логотип назви на паузі",
                "Title logo on pause");
    }

    static void open(Main app) {
        app.choice(title(app), new String[] {
                app.l("Выключено", "Вимкнено", "Off"),
                app.l("Включено · если логотип доступен", "Увімкнено · якщо логотип доступний",
                        "On · when a logo is available")
        }, app.db.getBoolean(KEY, true) ? 1 : 0, value -> {
            app.db.edit().putBoolean(KEY, value == 1).apply();
            app.transport.reloadTitleArt();
        });
    }
}
