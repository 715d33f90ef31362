/*
 * Manages which folders make up the media library, plus the dialogs to view, remove and rescan
 * them. The folder list combines the stored import roots with the parent folders of library
 * entries that no root covers. Removals bump a revision counter. saveScan rejects a finished scan
 * if the revision changed after the scan started, so callers must read revision() before scanning
 * and pass that value back. Stored settings are read and written through app.db.
 */
package info.syvolix.player;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LibraryFolders {

    private final Main app;
    /**
     * Counts library edits made here since construction; it lives only in memory, so it restarts
     * at zero with each new instance.
     */
    private int revision;

    LibraryFolders(Main app) {
        this.app = app;
    }

    int revision() {
        return revision;
    }

    /**
     * Reads the stored "scan.hidden" flag, which defaults to false when it was never set.
     */
    boolean includeHidden() {
        return app.db.getBoolean("scan.hidden", false);
    }

    String title() {
        return app.l("Папки и сканирование", "Теки та сканування",
                "Folders and scanning");
    }

    void options() {
        String hidden = app.l("Сканировать скрытые элементы",
                "Сканувати приховані елементи", "Scan hidden items");
        // The second item's label shows the current hidden-scan state, so the menu is rebuilt each
        // time it opens.
        new AlertDialog.Builder(app).setTitle(title()).setItems(new String[] {
                app.l("Папки медиатеки", "Теки медіатеки", "Library folders"),
                hidden + " · " + (includeHidden()
                        ? app.l("Вкл", "Увімк", "On")
                        : app.l("Выкл", "Вимк", "Off"))
        }, (item, option) -> {
            // Index 0 is "Library folders" and any other index is the hidden-scan item.
            if (option == 0) {
                show();
                return;
            }
            new AlertDialog.Builder(app).setTitle(hidden).setMessage(
                    app.l(
                            "Применяется при следующем добавлении папки. Уже добавленные фильмы сохраняются.",
                            "Застосовується під час наступного додавання теки. Вже додані фільми зберігаються.",
                            "Applies to the next folder import. Existing library items are kept."))
                    .setPositiveButton(app.l("Включить", "Увімкнути", "Enable"),
                            (dialog, which) -> {
                                app.db.edit().putBoolean("scan.hidden", true).apply();
                                // Reopens the menu so its On/Off label reflects the value just
                                // stored.
                                options();
                            })
                    .setNeutralButton(app.l("Выключить", "Вимкнути", "Disable"),
                            (dialog, which) -> {
                                app.db.edit().putBoolean("scan.hidden", false).apply();
                                options();
                            })
                    .setNegativeButton(android.R.string.cancel, null).show();
        }).show();
    }

    void saveScan(String root, Map<String, String> movies, int requestedRevision) {
        // A removal or invalidateScan since the scan began would otherwise let stale results
        // re-add entries the user just removed, so the whole batch is dropped.
        if (revision != requestedRevision) {
            app.say(app.l(
                    "Список изменён. Повторите добавление папки.",
                    "Список змінено. Повторіть додавання теки.",
                    "Library changed. Import the folder again."));
            return;
        }
        // The root is recorded before the movies are saved, so folders() can later show it even if
        // the batch adds nothing.
        Set<String> roots = app.entries("library.roots");
        roots.add(root);
        app.db.edit().putStringSet("library.roots", roots).apply();
        app.saveBatch(movies);
    }

    List<String> folders() {
        Set<String> folders = app.entries("library.roots");
        for (String movie : app.entries("lib")) {
            String parent = app.db.getString("library.parent:" + movie, "");
            // Only smb entries get a parent derived from their own path (everything up to and
            // including the last slash); other entries without a stored parent are left out.
            if (parent.isEmpty() && movie.startsWith("smb://"))
                parent = movie.substring(0, movie.lastIndexOf('/') + 1);
            if (parent.isEmpty())
                continue;
            boolean covered = false;
            for (String root : folders)
                if (LibraryScanPolicy.within(movie, root)) {
                    covered = true;
                    break;
                }
            if (!covered)
                folders.add(parent);
        }
        List<String> sorted = new ArrayList<>(folders);
        Collections.sort(sorted);
        return sorted;
    }

    void show() {
        List<String> folders = folders();
        if (folders.isEmpty()) {
            app.say(app.l("Нет добавленных папок", "Немає доданих тек",
                    "No indexed folders"));
            return;
        }
        // The click handler indexes the same list that built the rows, so row positions match list
        // positions.
        new AlertDialog.Builder(app)
                .setTitle(app.l("Папки медиатеки", "Теки медіатеки", "Library folders"))
                .setItems(folders.toArray(new String[0]),
                        (dialog, index) -> confirmRemove(folders.get(index)))
                .show();
    }

    /**
     * Counts items at any depth below the folder, not only direct children. An item listed as its
     * own folder (one with no recorded parent, such as a device video) counts itself.
     */
    int count(String folder) {
        int result = 0;
        for (String movie : app.entries("lib"))
            if (movie.equals(folder) || LibraryScanPolicy.within(movie, folder))
                result++;
        return result;
    }

    void confirmRemove(String folder) {
        new AlertDialog.Builder(app)
                .setTitle(app.l("Убрать папку из медиатеки?",
                        "Прибрати теку з медіатеки?", "Remove folder from library?"))
                .setMessage(folder + "\n\n"
                        + app.l("Фильмов: ", "Фільмів: ", "Movies: ")
                        + count(folder) + "\n"
                        + app.l(
                        "Файлы, история и «Смотреть позже» сохранятся. Папку можно добавить снова.",
                        "Файли, історія та «Переглянути пізніше» збережуться. Теку можна додати знову.",
                        "Files, history and Watch later are kept. You can import the folder again."))
                .setPositiveButton(app.l("Убрать", "Прибрати", "Remove"), (dialog, which) -> {
                    remove(folder);
                    app.list("lib");
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    void remove(String folder) {
        // Bumping first makes any scan still running for this folder fail its revision check in
        // saveScan.
        revision++;
        Set<String> movies = app.entries("lib");
        // The equality test also matches entries that within() rejects, such as ones lacking a
        // scheme or authority.
        movies.removeIf(key -> key.equals(folder) || LibraryScanPolicy.within(key, folder));
        Set<String> roots = app.entries("library.roots");
        // Drops the folder's own root and any roots nested below it, because within(folder,
        // folder) is true.
        roots.removeIf(key -> LibraryScanPolicy.within(key, folder));
        app.db.edit().putStringSet("lib", movies).putStringSet("library.roots", roots)
                .apply();
    }

    void removeItem(String item) {
        new AlertDialog.Builder(app)
                .setTitle(app.l("Убрать из медиатеки?", "Прибрати з медіатеки?",
                        "Remove from library?"))
                .setMessage(app.l(
                        "Сам файл, история и «Смотреть позже» сохранятся.",
                        "Сам файл, історія та «Переглянути пізніше» збережуться.",
                        "The file, history and Watch later are kept."))
                .setPositiveButton(app.l("Убрать", "Прибрати", "Remove"), (dialog, which) -> {
                    // Removing a single item also invalidates running scans, so a scan cannot
                    // restore it.
                    revision++;
                    Set<String> movies = app.entries("lib");
                    movies.remove(item);
                    app.db.edit().putStringSet("lib", movies).apply();
                    app.list("lib");
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Call when a library change made elsewhere must cause pending scans to be rejected.
     */
    void invalidateScan() {
        revision++;
    }
}
