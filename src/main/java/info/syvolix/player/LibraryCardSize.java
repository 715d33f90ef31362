/*
 * Stores the library card size as an index into three dp widths, turns it into a grid column count
 * and lets the user change it through a single-choice dialog.
 */
package info.syvolix.player;

import android.app.AlertDialog;

final class LibraryCardSize {
    private static final String PREF = "libraryCardSize";
    /**
     * Compact, medium and large card widths in dp, in the same order as the dialog labels.
     */
    private static final int[] WIDTH_DP = {104, 140, 184};

    /* Out-of-range indexes fall back to the compact size. */
    static int valid(int index) {
        // A stored 5 or -1, for example, becomes 0.
        return index < 0 || index >= WIDTH_DP.length ? 0 : index;
    }

    /* Number of grid columns for the available width at the chosen card size. */
    static int columns(int availableDp, int size) {
        return TvGrid.columns(availableDp, WIDTH_DP[valid(size)], 18);
    }

    static int selected(Main main) {
        return valid(main.db.getInt(PREF, 0));
    }

    static String title(Main main) {
        return main.l("Размер карточек", "Розмір карток", "Card size");
    }

    static void choose(Main main, Runnable refresh) {
        String[] labels = {
            main.l("Компактные", "Компактні", "Compact"),
            main.l("Средние", "Середні", "Medium"),
            main.l("Крупные", "Великі", "Large")
        };
        int current = selected(main);
        new AlertDialog.Builder(main).setTitle(title(main))
            .setSingleChoiceItems(labels, current, (dialog, which) -> {
                dialog.dismiss();
                if (which != current) {
                    main.db.edit().putInt(PREF, which).apply();
                    refresh.run();
                }
            }).show();
    }
}
