/*
 * Builds the library screen as a paged poster wall and handles the per-item actions and document
 * flows behind it. saveBatch takes a folder listing, groups it by parent folder, pairs each video
 * with nearby poster and NFO sidecars, stores the results, and then parses the NFO files on a
 * background executor. wall() turns every library entry into an Item snapshot, filters and sorts
 * them, and lays out one page of focusable cards. Posters and catalog lookups load on a shared
 * two-thread pool. Page counters let that work stop once the wall is rebuilt. Document pickers go
 * through pick, savePending/restorePending and onResult, which matches the stored request code and
 * posts results back through ui().
 */
package info.syvolix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.CIFSContext;
import jcifs.smb.SmbFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class PosterLibrary {
    /**
     * PAGE_SIZE is the number of cards per page. The other five values are request codes, and
     * onResult treats 80..84 as one contiguous range, so any new code must stay inside that range.
     */
    private static final int PAGE_SIZE = 24, IMPORT = 80, EXPORT = 81, BACKUP = 82, RESTORE = 83, POSTER = 84;
    /**
     * Account key under which the TMDB token is saved and loaded through app.accounts.
     */
    private static final String TMDB_ACCOUNT = "https://api.themoviedb.org";

    private final Main app;
    /**
     * Playlist store created from the owning activity; it supplies list ids, names and item orders
     * for the wall filters.
     */
    private final LibraryPlaylists queues;

    PosterLibrary(Main owner) {
        app = owner;
        queues = new LibraryPlaylists(owner);
    }

    /**
     * Maps ids to titles in the order of the latest wall() sort. On Play it is passed to
     * openBrowse, so browsing follows the on-screen order. It is cleared and refilled on every
     * wall build.
     */
    private final Map<String, String> displayedTitles = new LinkedHashMap<>();
    /**
     * In-memory poster cache keyed by art reference, with an 8 MiB budget counted in bytes. For
     * example, a 300×450 ARGB_8888 bitmap is 300*450*4 = 540000 bytes, so about fifteen such
     * posters fit.
     */
    private final LruCache<String, Bitmap> posters = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Must use the same unit as the constructor's limit, which is bytes, or the cache
            // would hold far more or far fewer entries.
            return value.getByteCount();
        }
    };

    /**
     * Holds one folder from a listing: its sidecar file names mapped to source ids, and the ids of
     * its video files.
     */
    static final class Directory {
        /**
         * Case-insensitive keys let a lookup for "movie.jpg" find "Movie.JPG". If two names differ
         * only in case, the later put replaces the earlier one.
         */
        final java.util.Map<String, String> sidecars = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<String> movies = new ArrayList<>();

        /**
         * Tries each candidate base name in order, and for each one the four image extensions,
         * returning the first match. For stem "Alien" it checks Alien-poster.jpg through .webp,
         * then Alien.jpg and so on. Generic poster/folder images are tried only when the folder
         * has a single video, because otherwise every film in it would share that image.
         */
        String poster(String stem, boolean single) {
            for (String name : single ? new String[]{stem + "-poster", stem, "poster", "folder"} : new String[]{stem + "-poster", stem})
                for (String extension : new String[]{".jpg", ".jpeg", ".png", ".webp"}) {
                    String source = sidecars.get(name + extension);
                    if (source != null) return source;
                }
            return null;
        }
    }

    // Remembers the parent folder of each recorded entry.
    static final class Batch extends LinkedHashMap<String, String> {
        /**
         * Parent folder of each id added through record(); directory() prefers it over deriving
         * one from the id.
         */
        final Map<String, String> parents = new HashMap<>();
    }

    /**
     * Tests the file name, ignoring case, for an NFO or image extension at the very end.
     * "Cover.PNG" matches; "movie.nfo.bak" does not.
     */
    static boolean sidecar(String sourceId) {
        return sourceId.toLowerCase(java.util.Locale.ROOT).matches(".*\\.(nfo|jpg|jpeg|png|webp)$");
    }

    /**
     * Plain maps store only the name. A Batch also remembers the parent, so ids whose URI does not
     * reveal their folder can still be grouped.
     */
    static void record(Map<String, String> files, String id, String name, String parent) {
        files.put(id, name);
        if (files instanceof Batch) ((Batch) files).parents.put(id, parent);
    }

    /**
     * Filter state lives in this object across wall rebuilds. An empty string means the filter is
     * off.
     */
    private String query = "", genre = "", group = "", playlist = "";
    /**
     * One-shot focus requests, cleared by the wall() call that uses them.
     */
    private boolean focusFirstMovie, focusSizeControl;
    /**
     * Index of the first card on the current page. refresh() and changePage() move it, and wall()
     * clamps it to the last page.
     */
    private int offset;
    /**
     * Ids of the cards on the current page, each with the runnable that rebinds that card from
     * stored data. scheduleCatalog calls these after a lookup.
     */
    private final Map<String, Runnable> visibleCards = new LinkedHashMap<>();
    /**
     * Value of app.page when the wall was last built, or -1 before the first build; background
     * work compares against it to drop stale results.
     */
    private int wallPage = -1;
    /**
     * Volatile because worker threads read it. Each wall() call resets it, which makes a catalog
     * loop started by an earlier build return.
     */
    private volatile int catalogPage;
    /**
     * Static two-thread pool shared by poster decoding and catalog lookups. While a long catalog
     * loop runs, poster loads compete for the remaining thread.
     */
    private static final ExecutorService catalogWorker = Executors.newFixedThreadPool(2);
    /**
     * Name-based UUID of the id's UTF-8 bytes, so an id always maps to the same key and picking a
     * new poster overwrites the same file.
     */
    private String savedPoster(String id) { return "library-art:" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString(); }

    /**
     * Expects a "library-art:" reference. The value must parse as a UUID and match its lowercase
     * canonical form, so the file name holds only hex digits and dashes. A non-UUID value makes
     * UUID.fromString throw IllegalArgumentException rather than IOException.
     */
    private File posterFile(String reference) throws java.io.IOException {
        String value = reference.substring("library-art:".length());
        if (!UUID.fromString(value).toString().equals(value)) throw new java.io.IOException("Invalid art key");
        return new File(new File(app.getFilesDir(), "library-art"), value);
    }

    static String directory(Map<String, String> files, String id) {
        if (files instanceof Batch) { String parent = ((Batch) files).parents.get(id); if (parent != null) return parent; }
        return id.startsWith("smb://") ? id.substring(0, id.lastIndexOf('/') + 1) : id;
    }

    /**
     * Groups the listing into folders, writes poster, NFO and name keys for each video, adds the
     * ids to "lib", and then parses the NFO files in the background.
     */
    void saveBatch(Map<String, String> files) {
        java.util.Map<String, Directory> directories = new LinkedHashMap<>();
        for (java.util.Map.Entry<String, String> file : files.entrySet()) {
            Directory entry = directories.computeIfAbsent(directory(files, file.getKey()), ignored -> new Directory());
            // The video test runs first, so a file is treated as a sidecar only if it is not a
            // video. Other files create a folder entry but add nothing to it.
            if (app.movie(file.getValue())) entry.movies.add(file.getKey());
            else if (sidecar(file.getValue())) entry.sidecars.put(file.getValue(), file.getKey());
        }
        SharedPreferences.Editor editor = app.db.edit();
        java.util.Map<String, String> sidecars = new LinkedHashMap<>();
        Set<String> ids = app.entries("lib");
        // Folder posters may have changed, so all cached bitmaps are dropped before new references
        // are written.
        posters.evictAll();
        for (Directory directory : directories.values()) {
            // A folder counts as single only with exactly one video; only then are generic posters
            // and movie.nfo used.
            boolean single = directory.movies.size() == 1;
            for (String mediaId : directory.movies) {
                String name = files.get(mediaId), stem = app.stem(name);
                ids.add(mediaId);
                String poster = directory.poster(stem, single);
                // Removing the key when nothing matches means a poster deleted from the folder is
                // forgotten on rescan. A picked poster is kept under a separate key.
                if (poster != null) editor.putString("poster:" + mediaId, poster);
                else editor.remove("poster:" + mediaId);
                String nfo = directory.sidecars.get(stem + ".nfo");
                // NFO lookup order is "<stem>.nfo", then "movie.nfo", the latter only for
                // single-video folders.
                if (nfo == null && single) nfo = directory.sidecars.get("movie.nfo");
                editor.putString("file:" + mediaId, name).putString("n:" + mediaId, name)
                        .putString("library.parent:" + mediaId, directory(files, mediaId));
                if (nfo != null) {
                    sidecars.put(mediaId, nfo);
                    // If the NFO source changed, the old parsed metadata is dropped so it is not
                    // shown while the new file is being parsed.
                    if (!nfo.equals(app.db.getString("nfo:" + mediaId, ""))) editor.remove("meta:" + mediaId);
                    editor.putString("nfo:" + mediaId, nfo);
                } else editor.remove("meta:" + mediaId).remove("nfo:" + mediaId);
            }
        }
        // All keys from the loop, plus the updated id set, are applied as one edit.
        editor.putStringSet("lib", ids).apply();
        if (sidecars.isEmpty()) return;
        app.io.execute(() -> {
            java.util.Map<String, String> parsed = new java.util.HashMap<>();
            for (java.util.Map.Entry<String, String> sidecar : sidecars.entrySet()) {
                // On interrupt the task returns before posting, so anything parsed so far is
                // thrown away.
                if (Thread.currentThread().isInterrupted()) return;
                try { parsed.put(sidecar.getKey(), LibraryArchive.fromNfo(read(sidecar.getValue(), Nfo::read)).toString()); }
                catch (Exception ignored) {}
            }
            app.runOnUiThread(() -> {
                if (app.isDestroyed() || app.isFinishing()) return;
                SharedPreferences.Editor changed = app.db.edit(); boolean dirty = false;
                for (java.util.Map.Entry<String, String> meta : parsed.entrySet()) {
                    String id = meta.getKey();
                    // Writes only if the item still points at the same NFO, since a newer scan may
                    // have replaced it, and only if the parsed value differs, which avoids
                    // needless writes and rebuilds.
                    if (sidecars.get(id).equals(app.db.getString("nfo:" + id, "")) && !meta.getValue().equals(app.db.getString("meta:" + id, ""))) {
                        changed.putString("meta:" + id, meta.getValue());
                        dirty = true;
                    }
                }
                // The wall is rebuilt only when something changed and the user is still on the
                // library page.
                if (dirty) { changed.apply(); if (app.page == wallPage) app.list("lib"); }
            });
        });
    }

    /**
     * Lets read() pass an open stream to a parser that is allowed to throw.
     */
    private interface Reader<T> { T read(InputStream input) throws Exception; }

    /**
     * Chooses how to open sourceId by URI scheme. The stream is closed when the reader returns, so
     * the reader must consume everything it needs. Only the smb check ignores case.
     */
    private <T> T read(String sourceId, Reader<T> reader) throws Exception {
        Uri uri = Uri.parse(sourceId);
        if ("library-art".equals(uri.getScheme())) {
            try (InputStream input = new FileInputStream(posterFile(sourceId))) { return reader.read(input); }
        }
        if ("file".equals(uri.getScheme())) {
            File source = new File(uri.getPath());
            try (InputStream input = new FileInputStream(source)) { return reader.read(input); }
        }
        if ("smb".equalsIgnoreCase(uri.getScheme())) {
            CIFSContext context = app.smbLibrary.context(sourceId);
            // When no stored context matches the share, a context built by Share.context from two
            // empty strings is used instead.
            if (context == null) context = Share.context("", "");
            try (SmbFile source = new SmbFile(sourceId, context); InputStream input = source.openInputStream()) { return reader.read(input); }
        }
        if ("content".equals(uri.getScheme())) {
            try (InputStream input = app.getContentResolver().openInputStream(uri)) {
                // ContentResolver can return null instead of throwing, so null is turned into
                // FileNotFoundException.
                if (input == null) throw new java.io.FileNotFoundException();
                return reader.read(input);
            }
        }
        // Any other scheme, or a URI without a scheme, is rejected.
        throw new java.io.IOException("Unsupported sidecar URI");
    }

    /**
     * Reads through read() with a limit of 8 * 1024 * 1024 passed to Nfo.readLimited, then decodes
     * the bytes with WatchArtwork.
     */
    Bitmap watchPoster(String artUri) throws Exception {
        return read(artUri, input -> WatchArtwork.decode(Nfo.readLimited(input, 8 * 1024 * 1024)));
    }

    /**
     * Read-only snapshot of one entry's stored and merged metadata. The fields never change after
     * construction, so callers create a new Item to see edits.
     */
    private final class Item {
        final String id, file, title, year, rating, series, collection, episode, plot;
        final List<String> genres = new ArrayList<>();
        Item(String document) {
            id = document;
            // The file name comes from the "file:" key, then the "n:" key, then the name taken
            // from the URI itself.
            file = app.db.getString("file:" + document, app.db.getString("n:" + document, app.filename(Uri.parse(document))));
            JSONObject metadata = metadata(document);
            String parsedTitle = metadata.optString("title");
            // Without a parsed title, the card shows the file name.
            title = parsedTitle.isEmpty() ? file : parsedTitle;
            year = metadata.optString("year");
            rating = metadata.optString("rating");
            series = metadata.optString("series");
            collection = metadata.optString("set");
            String season = metadata.optString("season"), number = metadata.optString("episode");
            // Season "2" and episode "5" give "S2E5"; no season gives "E5"; no episode gives ""
            // even when a season is present.
            episode = number.isEmpty() ? "" : (season.isEmpty() ? "" : "S" + season) + "E" + number;
            plot = metadata.optString("plot");
            JSONArray items = metadata.optJSONArray("genre");
            if (items != null) for (int i = 0; i < items.length(); i++) genres.add(items.optString(i));
        }
        /**
         * Joins the non-empty parts with " · ". For example, series "Dark", "S1E3", year "2017"
         * and rating "8.7" give "Dark · S1E3 · 2017 · ★ 8.7".
         */
        String subtitle() {
            List<String> values = new ArrayList<>();
            for (String value : new String[]{series, episode, year, rating.isEmpty() ? "" : "★ " + rating})
                if (!value.isEmpty()) values.add(value);
            return String.join(" · ", values);
        }
        boolean matches() {
            if (!genre.isEmpty() && genres.stream().noneMatch(genre::equalsIgnoreCase)) return false;
            // The stored filter holds the full groupId label, including its localized prefix,
            // because the group menu is built from the same groupId values.
            if (!group.isEmpty() && !group.equals(groupId())) return false;
            // The query is a case-insensitive substring test over all these fields. An empty query
            // matches every item. The genre filter ignores case too, as the genre menu merges
            // spellings that differ only in case.
            String text = (title + " " + year + " " + series + " " + collection + " " + file + " " + String.join(" ", genres)).toLowerCase(java.util.Locale.ROOT);
            return text.contains(query.toLowerCase(java.util.Locale.ROOT));
        }
        /**
         * A series takes priority over a collection. The label uses the current language, so a
         * group filter saved in another language stops matching.
         */
        String groupId() {
            if (!series.isEmpty()) return app.l("Сериал", "Серіал", "Series") + " · " + series;
            return collection.isEmpty() ? "" : app.l("Коллекция", "Колекція", "Collection") + " · " + collection;
        }
        /**
         * An empty or non-numeric rating scores -1, which puts it last under the descending rating
         * sort.
         */
        double score() { try { return Double.parseDouble(rating); } catch (NumberFormatException ignored) { return -1; } }
    }

    /**
     * Rebuilds the whole library page: it collects and sorts matches, adds the toolbar, one page
     * of cards and the pager, and then starts catalog lookups for the visible and remaining
     * entries.
     */
    void wall() {
        app.longPressHint();
        wallPage = app.page;
        // Recording the page and updating catalogPage makes background work from earlier builds
        // recognise itself as stale.
        catalogPage = wallPage;
        // Cleared here because each card() call below registers itself again.
        visibleCards.clear();
        Locale language = app.getResources().getConfiguration().getLocales().get(0);
        Collator collator = Collator.getInstance(language);
        // Sorted with the locale collator. The TreeSet also drops names that the collator treats
        // as equal.
        Set<String> collections = new TreeSet<>(collator);
        List<String> lists = queues.listIds();
        // If the selected playlist was deleted, its filter is cleared.
        if (!lists.contains(playlist)) playlist = "";
        Set<String> playlistItems = playlist.isEmpty() ? Collections.emptySet() : new HashSet<>(queues.order(playlist).items());
        List<Item> matches = new ArrayList<>();
        for (String document : app.entries("lib")) {
            Item item = new Item(document);
            // Groups are collected from every entry, not only the matches, so the group menu does
            // not shrink under the current filters.
            if (!item.groupId().isEmpty()) collections.add(item.groupId());
            if (item.matches() && (playlist.isEmpty() || playlistItems.contains(document))) matches.add(item);
        }
        int sort = app.db.getInt("librarySort", 0);
        Comparator<Item> comparator = (a, b) -> collator.compare(a.title, b.title);
        // Sort 1 compares years as strings, newest first, so an empty year sorts last. Sort 2
        // orders by score, highest first. Both fall back to title order, and any other stored
        // value means title only.
        if (sort == 1) comparator = Comparator.comparing((Item item) -> item.year).reversed().thenComparing(comparator);
        else if (sort == 2) comparator = Comparator.comparingDouble(Item::score).reversed().thenComparing(comparator);
        // The final tie-break by id keeps the order stable between rebuilds, so the same items
        // stay on the same page.
        matches.sort(comparator.thenComparing(item -> item.id));
        displayedTitles.clear();
        for (Item item : matches) displayedTitles.put(item.id, item.title);

        // Toolbar columns come from the available width with TvGrid.columns, a 142 width target
        // and a cap of 7. The cards use their own column count, set further down.
        int width = TvGrid.availableWidthDp(app, app.col), targetCardWidth = 142, columns = TvGrid.columns(width, targetCardWidth, 7);
        TvGrid toolbar = new TvGrid(app.col, columns, app.dp(3));
        String search = app.l("Поиск", "Пошук", "Search");
        control(toolbar, query.isEmpty() ? search : search + " · " + query, () -> app.input(search, query, value -> { query = value; refresh(); }));
        if (!query.isEmpty()) control(toolbar, app.l("Очистить поиск", "Очистити пошук", "Clear search"), () -> { query = ""; refresh(); });
        String[] sortNames = {app.l("Название", "Назва", "Title"), app.l("Год", "Рік", "Year"), app.l("Рейтинг", "Рейтинг", "Rating")};
        // The index is clamped to 0..2 so that an out-of-range stored sort value still picks a
        // label.
        control(toolbar, sortNames[Math.min(Math.max(0, sort), 2)], () -> new AlertDialog.Builder(app)
                .setTitle(app.l("Сортировка", "Сортування", "Sort")).setSingleChoiceItems(sortNames, sort, (dialog, value) -> { dialog.dismiss(); app.db.edit().putInt("librarySort", value).apply(); refresh(); }).show());
        String allGenres = app.l("Все жанры", "Усі жанри", "All genres");
        control(toolbar, genre.isEmpty() ? allGenres : genre, () -> {
            // Genres are gathered when the menu opens. Index 0 is the "all" entry, which clears
            // the filter.
            List<String> values = new ArrayList<>(genres());
            values.add(0, allGenres);
            new AlertDialog.Builder(app).setTitle(allGenres).setItems(values.toArray(new String[0]), (dialog, index) -> { genre = index == 0 ? "" : values.get(index); refresh(); }).show();
        });
        if (!lists.isEmpty() || !playlist.isEmpty()) {
            String allPlaylists = app.l("Плейлисты", "Плейлисти", "Playlists");
            List<String> playlistNames = new ArrayList<>();
            playlistNames.add(app.l("Все", "Усі", "All"));
            for (String list : lists) playlistNames.add(queues.listName(list));
            control(toolbar, playlist.isEmpty() ? allPlaylists : queues.listName(playlist), () -> new AlertDialog.Builder(app)
                    .setTitle(allPlaylists).setItems(playlistNames.toArray(new String[0]), (dialog, index) -> { playlist = index == 0 ? "" : lists.get(index - 1); refresh(); }).show());
        }
        if (!collections.isEmpty() || !group.isEmpty()) {
            String allGroups = app.l("Коллекции и сериалы", "Колекції та серіали", "Collections and series");
            List<String> values = new ArrayList<>(collections);
            values.add(0, app.l("Все", "Усі", "All"));
            // values already begins with the "All" entry, so indexes map straight to group labels.
            control(toolbar, group.isEmpty() ? allGroups : group, () -> new AlertDialog.Builder(app)
                    .setTitle(allGroups).setItems(values.toArray(new String[0]), (dialog, index) -> { group = index == 0 ? "" : values.get(index); refresh(); }).show());
        }
        control(toolbar, app.l("Каталог", "Каталог", "Catalogue"), this::catalogMenu);
        control(toolbar, app.libraryFolders.title(), app.libraryFolders::options);
        // After a new size is chosen the wall is rebuilt, and the flag returns focus to this
        // button so remote-control navigation stays in place.
        Button size = control(toolbar, LibraryCardSize.title(app), () -> LibraryCardSize.choose(app, () -> { focusSizeControl = true; app.list("lib"); }));
        if (focusSizeControl) { focusSizeControl = false; size.requestFocus(); }

        if (matches.isEmpty()) {
            // When no filter is active, an empty result means the library is empty; otherwise it
            // means nothing matched.
            app.label(query.isEmpty() && genre.isEmpty() && group.isEmpty() && playlist.isEmpty()
                    ? app.l("Добавьте папку с видео", "Додайте теку з відео", "Add a video folder")
                    : app.l("Совпадений нет", "Збігів немає", "No matches"), 16);
            return;
        }
        // Clamps the offset to the start of the last page. With 50 matches that is (49/24)*24 =
        // 48, so an offset of 72 left over from a larger list becomes 48 and the label reads
        // "49–50 / 50".
        offset = Math.min(offset, ((matches.size() - 1) / PAGE_SIZE) * PAGE_SIZE);
        int end = Math.min(offset + PAGE_SIZE, matches.size());
        app.label((offset + 1) + "–" + end + " / " + matches.size(), 14);
        // Card columns depend on the selected card size and differ from the toolbar's columns.
        columns = LibraryCardSize.columns(width, LibraryCardSize.selected(app));
        TvGrid cards = new TvGrid(app.col, columns, app.dp(3));
        for (int index = offset; index < end; index++) {
            View card = card(cards, matches.get(index));
            // After paging, focus moves to the first card of the new page.
            if (index == offset && focusFirstMovie) { focusFirstMovie = false; card.requestFocus(); }
        }
        TvGrid pager = new TvGrid(app.col, 2, app.dp(3));
        if (offset > 0) control(pager, app.l("Предыдущие", "Попередні", "Previous"), () -> changePage(-PAGE_SIZE));
        if (end < matches.size()) control(pager, app.l("Следующие", "Наступні", "Next"), () -> changePage(PAGE_SIZE));
        // Visible ids go first in insertion order; scheduleCatalog then appends all other entries,
        // so the cards on screen are looked up first.
        scheduleCatalog(new LinkedHashSet<>(visibleCards.keySet()), language.toLanguageTag());
    }

    /**
     * Any filter change starts again from the first page.
     */
    private void refresh() { offset = 0; app.list("lib"); }
    private void changePage(int delta) { offset += delta; focusFirstMovie = true; app.list("lib"); }

    /**
     * Builds one card with its poster area, watched badge, title and details. Its rebind runnable
     * is registered in visibleCards, and its click opens details while a long press opens actions.
     */
    private View card(TvGrid grid, Item item) {
        LinearLayout card = new LinearLayout(app);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setFocusable(true);
        card.setClickable(true);
        card.setPadding(app.dp(5), app.dp(5), app.dp(5), app.dp(4));
        StateListDrawable background = new StateListDrawable();
        // The focused state is added first because StateListDrawable uses the first matching
        // entry, and the empty state set matches every state.
        for (boolean focused : new boolean[]{true, false}) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(focused ? 0xFF28516A : 0xFF1A2B40);
            drawable.setCornerRadius(app.dp(8));
            drawable.setStroke(app.dp(focused ? 3 : 1), focused ? 0xFF93EEFF : 0xFF334B62);
            background.addState(focused ? new int[]{android.R.attr.state_focused} : new int[]{}, drawable);
        }
        card.setBackground(background);
        grid.add(card);

        // Keeps the poster area at a 2:3 aspect ratio.
        FrameLayout posterFrame = new FrameLayout(app) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The height is 1.5 times the measured width, so a 142-pixel-wide frame is 213
                // pixels tall.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 3 / 2, MeasureSpec.EXACTLY));
            }
        };
        posterFrame.setBackgroundColor(0xFF122134);
        card.addView(posterFrame, new LinearLayout.LayoutParams(-1, -2));
        TextView frame = new TextView(app);
        int extensionIndex = item.file.lastIndexOf('.');
        // A file name without a dot gives an empty extension.
        String extension = extensionIndex >= 0 ? item.file.substring(extensionIndex + 1).toUpperCase(java.util.Locale.ROOT) : "";
        // "Movie.mkv" shows "MKV". A missing extension, or one longer than six characters or
        // containing other symbols, shows "▶".
        frame.setText(extension.matches("[A-Z0-9]{1,6}") ? extension : "▶");
        frame.setTextSize(20);
        frame.setTextColor(0xFF91ACBD);
        frame.setGravity(Gravity.CENTER);
        posterFrame.addView(frame, new FrameLayout.LayoutParams(-1, -1));

        // The image sits above the text placeholder, so the placeholder shows until a bitmap
        // arrives.
        ImageView poster = new ImageView(app);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        posterFrame.addView(poster, new FrameLayout.LayoutParams(-1, -1));

        TextView watchedMark = new TextView(app);
        watchedMark.setText("✓");
        watchedMark.setContentDescription(app.watched.label());
        watchedMark.setTextColor(0xFFFFFFFF);
        watchedMark.setTextSize(14);
        watchedMark.setSingleLine(true);
        watchedMark.setEllipsize(TextUtils.TruncateAt.END);
        watchedMark.setPadding(app.dp(7), app.dp(4), app.dp(7), app.dp(4));
        GradientDrawable watchedBadge = new GradientDrawable();
        watchedBadge.setColor(0xEE196447);
        watchedBadge.setCornerRadius(app.dp(6));
        watchedMark.setBackground(watchedBadge);
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        badge.setMargins(app.dp(5), app.dp(5), app.dp(5), 0);
        posterFrame.addView(watchedMark, badge);
        // Registers a callback for this item's watched state, which shows or hides the badge.
        app.watched.bind(watchedMark, item.id, state -> watchedMark.setVisibility(state ? View.VISIBLE : View.GONE));

        TextView title = cardText(card, 15, 2), details = cardText(card, 12, 1);
        details.setTextColor(0xFFC1D3DF);

        // Re-reads the item from storage every time it runs, so catalog results and edits show up
        // without rebuilding the wall.
        Runnable bindCard = () -> {
            Item current = new Item(item.id);
            title.setText(current.title);
            String secondary = current.subtitle();
            if (!current.genres.isEmpty()) secondary = (secondary.isEmpty() ? "" : secondary + " · ") + current.genres.get(0);
            details.setText(secondary);
            String description = current.title + " " + secondary;
            app.watched.bind(card, item.id, watched -> card.setContentDescription(description + (watched ? " · " + app.watched.label() : "")));
            watchedMark.setVisibility(app.watched.isWatched(item.id) ? View.VISIBLE : View.GONE);
            // Artwork priority is the picked poster, then the folder poster, then catalog art.
            String art = app.db.getString("pickedPoster:" + item.id,
                    app.db.getString("poster:" + item.id, ""));
            if (art.isEmpty()) art = catalogArtwork(item.id);
            // The tag holds the reference currently shown. An unchanged reference skips the
            // reload, and cover() compares the tag so a late result for a reused view is ignored.
            if (!art.equals(poster.getTag())) {
                poster.setTag(art);
                // Clears the old image so it does not stay visible while the new one loads.
                poster.setImageDrawable(null);
                if (!art.isEmpty()) cover(poster, art, wallPage);
            }
        };
        visibleCards.put(item.id, bindCard);
        bindCard.run();
        // A fresh Item is built on click so any edits made since the card was built are shown.
        card.setOnClickListener(view -> detail(new Item(item.id)));
        card.setOnLongClickListener(view -> { actions(new Item(item.id)); return true; });
        return card;
    }

    /**
     * Returns "" when there is no catalog entry, no art, or the stored JSON is malformed.
     */
    private String catalogArtwork(String itemId) {
        try { return new JSONObject(app.db.getString("catalog:" + itemId, "{}")).optString("art"); }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Uses the memory cache synchronously when possible. Otherwise decoding is queued on the
     * shared pool, and the page is checked both before work starts and before the result is
     * applied.
     */
    private void cover(ImageView view, String reference, int page) {
        Bitmap cached = posters.get(reference);
        if (cached != null) { view.setImageBitmap(cached); return; }
        catalogWorker.execute(() -> {
            // Skips the work if the user left the page while it was queued.
            if (page != app.page || Thread.currentThread().isInterrupted()) return;
            try {
                Bitmap decoded = MovieCatalog.publicPoster(reference)
                        ? onlinePoster(reference) : watchPoster(reference);
                if (decoded == null) return;
                app.runOnUiThread(() -> {
                    // The bitmap is cached and shown only if the view still expects this
                    // reference; otherwise it is dropped.
                    if (page == app.page && reference.equals(view.getTag())) {
                        posters.put(reference, decoded);
                        view.setImageBitmap(decoded);
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Disk cache for downloaded posters, named by a UUID of the URL. A cached file that fails to
     * decode falls through to a new download, which overwrites it.
     */
    private Bitmap onlinePoster(String url) throws java.io.IOException {
        File cached = new File(app.getCacheDir(), "movie-" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)));
        if (cached.isFile()) try (InputStream input = new FileInputStream(cached)) {
            Bitmap decoded = WatchArtwork.decode(Nfo.readLimited(input, 4 * 1024 * 1024));
            if (decoded != null) return decoded;
        }
        byte[] bytes = MovieCatalog.image(url);
        Bitmap decoded = WatchArtwork.decode(bytes);
        // Only bytes that decoded are written, through AtomicFile, so a failed write does not
        // leave a partial cache file.
        if (decoded != null) {
            AtomicFile output = new AtomicFile(cached);
            FileOutputStream stream = output.startWrite();
            try { stream.write(bytes); output.finishWrite(stream); }
            catch (java.io.IOException ignored) { output.failWrite(stream); }
        }
        return decoded;
    }

    /**
     * A fixed line count keeps the cards in a row the same height whatever their text length.
     */
    private TextView cardText(LinearLayout card, int size, int lines) {
        TextView view = new TextView(app);
        view.setTextColor(0xFFF5F9FF);
        view.setTextSize(size);
        view.setLines(lines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(app.dp(3), app.dp(2), app.dp(3), 0);
        card.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    private Set<String> genres() {
        // Case-insensitive set, so "Drama" and "drama" collapse into one entry and the first
        // spelling seen is kept.
        Set<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String document : app.entries("lib")) values.addAll(new Item(document).genres);
        return values;
    }

    /**
     * Multi-choice genre editor. The checked state and removal ignore case, and the result is
     * saved as this item's genre override.
     */
    private void editGenres(Item item) {
        Set<String> available = genres(), selected = new LinkedHashSet<>(item.genres);
        String[] names = available.toArray(new String[0]);
        boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) checked[i] = selected.stream().anyMatch(names[i]::equalsIgnoreCase);
        String visible = app.l("Жанры", "Жанри", "Genres"), create = app.l("Новый жанр", "Новий жанр", "New genre");
        // metadata() replaces the genre list with this stored set whenever the key exists.
        Runnable save = () -> { app.db.edit().putStringSet("genres:" + item.id, new HashSet<>(selected)).apply(); app.list("lib"); };
        new AlertDialog.Builder(app).setTitle(visible + " · " + item.title)
                .setMultiChoiceItems(names, checked, (dialog, index, value) -> { if (value) selected.add(names[index]); else selected.removeIf(names[index]::equalsIgnoreCase); })
                .setPositiveButton(android.R.string.ok, (dialog, value) -> save.run())
                .setNeutralButton(create, (dialog, value) -> app.input(create, "", input -> {
                    if (input.isEmpty()) return;
                    // The new name is cut to 100 characters and replaced by an existing spelling
                    // that differs only in case.
                    input = input.substring(0, Math.min(100, input.length()));
                    for (String old : names) if (old.equalsIgnoreCase(input)) { input = old; break; }
                    selected.add(input);
                    // Adding a new genre saves right away, together with the current checks.
                    save.run();
                }))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Row 0 creates a new list. The other rows are existing lists, marked "✓" when they already
     * hold the item, and map to ids at index - 1.
     */
    private void addToPlaylist(Item item) {
        List<String> ids = queues.listIds();
        List<String> values = new ArrayList<>();
        String create = app.l("Новый плейлист", "Новий плейлист", "New playlist");
        values.add(create);
        for (String id : ids) values.add((queues.order(id).items().contains(item.id) ? "✓  " : "") + queues.listName(id));
        new AlertDialog.Builder(app).setTitle(item.title).setItems(values.toArray(new String[0]), (dialog, index) -> {
            if (index == 0) app.input(create, "", name -> { if (!name.isEmpty()) saveToPlaylist(queues.createList(name), item); });
            else saveToPlaylist(ids.get(index - 1), item);
        }).show();
    }

    private void saveToPlaylist(String id, Item item) {
        queues.addToList(id, item.id, item.title);
        app.say("✓ " + queues.listName(id));
        app.list("lib");
    }

    /**
     * Row 1 opens the metadata archive; any other row opens the TMDB settings.
     */
    private void catalogMenu() {
        String[] actions = {"TMDB", app.l("Архив описаний", "Архів описів", "Metadata archive")};
        new AlertDialog.Builder(app).setTitle(app.l("Каталог", "Каталог", "Catalogue"))
                .setItems(actions, (dialog, index) -> { if (index == 1) archiveMenu(); else catalogSettings(); }).show();
    }

    private void catalogSettings() {
        EditText token = new EditText(app);
        token.setSingleLine(true);
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        token.setHint("TMDB API Read Access Token / API Key");
        token.setText(catalogToken());
        AlertDialog dialog = new AlertDialog.Builder(app).setTitle("TMDB")
                .setMessage(app.l("Личный ключ включает поиск по названию и году в TMDB. Без ключа используется каталог установленного infinitus.",
                        "Особистий ключ вмикає пошук за назвою та роком у TMDB. Без ключа використовується каталог встановленого infinitus.",
                        "A personal key enables title and year searches in TMDB. Without a key, the installed infinitus catalogue is used."))
                .setView(token).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
        // The positive button gets its own click listener after the dialog is shown, because the
        // default handler would close the dialog even when the input is invalid.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String clean = token.getText().toString().trim();
            // An empty value is accepted and stored as an empty token; a non-empty value must pass
            // MovieCatalog.validToken.
            if (!clean.isEmpty() && !MovieCatalog.validToken(clean)) { token.setError("TMDB API Key / Read Access Token"); return; }
            try { app.accounts.save(TMDB_ACCOUNT, "", clean); } catch (Exception error) { app.error(error); return; }
            SharedPreferences.Editor editor = app.db.edit();
            // Clearing every lookup time makes the next wall fetch again with the new token,
            // bypassing the seven-day window.
            for (String id : app.entries("lib")) editor.remove("catalogTime:" + id);
            editor.apply();
            dialog.dismiss();
            refresh();
        }));
        dialog.show();
    }

    private String catalogToken() {
        String[] credentials = app.accounts.load(TMDB_ACCOUNT);
        // Element 1 of the loaded credentials holds the token; with no stored account the token is
        // "".
        return credentials == null ? "" : credentials[1];
    }

    private void scheduleCatalog(Set<String> ids, String language) {
        String token = catalogToken();
        // With neither a token nor the search provider installed, no lookups run.
        if (token.isEmpty() && app.getPackageManager().resolveContentProvider("app.infinitus.cinema.search", 0) == null) return;
        // Appends all library ids after the visible ones; the set skips ids it already holds.
        ids.addAll(app.entries("lib"));
        int page = wallPage;
        catalogWorker.execute(() -> {
            for (String id : ids) {
                // Stops once the wall is rebuilt, the page changes or the activity is destroyed.
                if (catalogPage != page || app.page != page || app.isDestroyed()) return;
                // Derives a name and year from the file name. A null result means nothing can be
                // looked up, so the entry is skipped.
                CatalogPoster.Movie catalogFile = MovieCatalog.query(app.db.getString("file:" + id, app.db.getString("n:" + id, "")));
                if (catalogFile == null) continue;
                // The language is part of the query key, so a language change triggers a new
                // lookup.
                String query = language + "|" + catalogFile.name + "|" + catalogFile.year;
                long now = System.currentTimeMillis(), previous = app.db.getLong("catalogTime:" + id, 0L);
                // The window is 7*24*60*60*1000 = 604,800,000 ms. An entry is skipped only for the
                // same query within that window; the now >= previous check forces a lookup if the
                // clock went backwards.
                if (query.equals(app.db.getString("catalogQuery:" + id, ""))
                        && previous > 0L && now >= previous && now - previous < 7L * 24 * 60 * 60 * 1000L) continue;
                try {
                    JSONObject catalog = MovieCatalog.lookup(app, catalogFile, language, token);
                    // The lookup may be slow, so the page is checked again before anything is
                    // written.
                    if (catalogPage != page) return;
                    // The time is stored even when nothing was found, so misses are not retried
                    // for seven days.
                    SharedPreferences.Editor editor = app.db.edit().putLong("catalogTime:" + id, now)
                            .putString("catalogQuery:" + id, query);
                    if (catalog != null) editor.putString("catalog:" + id, catalog.toString());
                    editor.apply();
                    // Only a card still registered on the current page is rebound; other results
                    // wait for the next build.
                    if (catalog != null) ui(() -> {
                        Runnable refresh = visibleCards.get(id);
                        if (app.page == page && refresh != null) refresh.run();
                    });
                } catch (Exception ignored) { return; }
            }
        });
    }

    /**
     * Adds a styled button to the grid and returns it so the caller can request focus.
     */
    private Button control(TvGrid grid, String label, Runnable action) {
        Button button = new Button(app);
        app.styleButton(button);
        button.setAllCaps(false);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        grid.add(button);
        return button;
    }

    /**
     * Shows the item's metadata, watched state and source location. Play picks playlist, wall
     * order or standalone playback.
     */
    private void detail(Item item) {
        List<String> sections = new ArrayList<>();
        for (String value : new String[]{item.subtitle(), item.collection, String.join(" · ", item.genres), item.plot,
                item.title.equals(item.file) ? "" : item.file}) if (!value.isEmpty()) sections.add(value);
        if (app.watched.isWatched(item.id)) sections.add("✓  " + app.watched.label());
        String id = item.id;
        Uri source = Uri.parse(id);
        // For smb ids the host and path are shown; for content ids the document id is shown when
        // the URI is a document URI.
        if ("smb".equals(source.getScheme())) sections.add(source.getHost() + " " + source.getPath());
        else if ("content".equals(source.getScheme())) {
            try { sections.add(android.provider.DocumentsContract.getDocumentId(source)); }
            catch (IllegalArgumentException ignored) {}
        }
        new AlertDialog.Builder(app).setTitle(item.title).setMessage(String.join("\n\n", sections))
                .setPositiveButton(app.l("Воспроизвести", "Відтворити", "Play"), (dialog, value) -> {
                    // Under a playlist filter playback starts within that list. A title shown on
                    // the wall browses in displayed order. Anything else opens on its own.
                    if (!playlist.isEmpty()) app.sessionTools.startListItem(playlist, id);
                    else if (displayedTitles.containsKey(id)) app.sessionTools.openBrowse(displayedTitles, id);
                    else app.openSaved(id, item.title);
                })
                .setNeutralButton(app.l("Действия", "Дії", "More"), (dialog, value) -> actions(item))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Combines the catalog, parsed NFO and curated JSON through MovieCatalog.metadata, then
     * replaces the genre list with the user's stored set if there is one. Any parse failure yields
     * an empty object.
     */
    private JSONObject metadata(String id) {
        try {
            JSONObject result = MovieCatalog.metadata(
                    new JSONObject(app.db.getString("catalog:" + id, "{}")),
                    new JSONObject(app.db.getString("meta:" + id, "{}")),
                    new JSONObject(app.db.getString("curated:" + id, "{}")));
            // TreeSet puts the user's genres in case-sensitive natural order.
            if (app.db.contains("genres:" + id)) result.put("genre", new JSONArray(new TreeSet<>(app.entries("genres:" + id))));
            return result;
        } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * The array order must stay in step with the index checks below. Rows 4, 5 and 6 fall through
     * to pick as POSTER, IMPORT and EXPORT.
     */
    private void actions(Item item) {
        String[] actions = {app.l("Жанры", "Жанри", "Genres"),
                app.l("Добавить в плейлист", "Додати до плейлиста", "Add to playlist"),
                app.l("Смотреть позже", "Переглянути пізніше", "Watch later"),
                app.l("Изменить описание", "Редагувати опис", "Edit details"),
                app.l("Выбрать постер", "Вибрати постер", "Choose poster"),
                app.l("Импорт NFO", "Імпорт NFO", "Import NFO"), app.l("Экспорт NFO", "Експорт NFO", "Export NFO"),
                app.watched.action(item.id),
                app.l("Убрать из медиатеки", "Прибрати з медіатеки", "Remove from library")};
        new AlertDialog.Builder(app).setTitle(item.title).setItems(actions, (dialog, index) -> {
            if (index == 0) editGenres(item);
            else if (index == 1) addToPlaylist(item);
            else if (index == 2) app.later(item.id, item.title);
            else if (index == 3) edit(item);
            else if (index == 7) app.watched.toggle(item.id);
            else if (index == 8) app.libraryFolders.removeItem(item.id);
            else pick(index == 4 ? POSTER : index == 5 ? IMPORT : EXPORT, item.id);
        }).show();
    }

    /**
     * After confirmation the picker opens with an empty id, because backup and restore cover the
     * whole library.
     */
    private void archiveMenu() {
        String[] actions = {app.l("Сохранить описания", "Зберегти описи", "Back up descriptions"),
                app.l("Восстановить описания", "Відновити описи", "Restore descriptions")};
        new AlertDialog.Builder(app).setTitle(app.l("Архив метаданных", "Архів метаданих", "Metadata archive"))
                .setItems(actions, (menu, index) -> new AlertDialog.Builder(app).setTitle(actions[index])
                        .setMessage(app.l("Архив содержит только описания. Совпадения определяются по уникальному имени файла. Видео, постеры и доступ к источникам остаются на устройстве.",
                                "Архів містить лише описи. Збіги визначаються за унікальною назвою файлу. Відео, постери й доступ до джерел залишаються на пристрої.",
                                "The archive contains descriptions matched by unique filenames. Media, posters and source access stay on this device."))
                        .setPositiveButton(android.R.string.ok, (dialog, value) -> pick(index == 0 ? BACKUP : RESTORE, ""))
                        .setNegativeButton(android.R.string.cancel, null).show()).show();
    }

    /**
     * Adds a label and an input to root and returns the input.
     */
    private EditText field(LinearLayout root, String label, String value, boolean multiline) {
        TextView text = new TextView(app);
        text.setText(label);
        root.addView(text);
        EditText input = new EditText(app);
        input.setSingleLine(!multiline);
        input.setText(value);
        if (multiline) input.setMinLines(3);
        root.addView(input);
        return input;
    }

    /**
     * Edits title, year, genres, rating and plot, and saves them as curated metadata. The dialog
     * stays open until every field validates.
     */
    private void edit(Item item) {
        LinearLayout root = new LinearLayout(app);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(app.dp(18), 0, app.dp(18), 0);
        ScrollView scroll = new ScrollView(app);
        scroll.addView(root);
        JSONObject metadata = metadata(item.id);
        EditText title = field(root, app.l("Название", "Назва", "Title"), item.title, false);
        EditText year = field(root, app.l("Год", "Рік", "Year"), item.year, false);
        EditText genres = field(root, app.l("Жанры через запятую", "Жанри через кому", "Genres, comma-separated"), String.join(", ", item.genres), false);
        EditText rating = field(root, app.l("Рейтинг 0–10", "Рейтинг 0–10", "Rating 0–10"), item.rating, false);
        EditText plot = field(root, app.l("Описание", "Опис", "Synopsis"), item.plot, true);
        AlertDialog dialog = new AlertDialog.Builder(app).setTitle(app.l("Изменить описание", "Редагувати опис", "Edit details"))
                .setView(scroll).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String releaseYear = year.getText().toString().trim(), score = rating.getText().toString().trim().replace(',', '.');
            // The year must be empty or exactly four digits.
            if (!releaseYear.isEmpty() && !releaseYear.matches("[0-9]{4}")) { year.setError("YYYY"); return; }
            // A comma becomes a point, so "7,5" is read as "7.5". "100" fails the pattern and
            // "10.5" fails the limit of 10.
            if (!score.isEmpty() && (!score.matches("[0-9]{1,2}(\\.[0-9]+)?") || Double.parseDouble(score) > 10)) { rating.setError("0–10"); return; }
            try {
                String cleanTitle = title.getText().toString().trim();
                if (cleanTitle.isEmpty()) { title.setError(app.l("Введите название", "Введіть назву", "Enter a title")); return; }
                JSONArray list = new JSONArray();
                // Splits on commas, trims, and drops empty parts, so "Drama, , Sci-Fi" gives
                // ["Drama", "Sci-Fi"].
                for (String genre : genres.getText().toString().split(",")) if (!genre.trim().isEmpty()) list.put(genre.trim());
                metadata.put("title", cleanTitle).put("year", releaseYear).put("rating", score).put("genre", list).put("plot", plot.getText().toString().trim());
                // The genre override is removed so that the edited genre list takes effect through
                // the curated JSON.
                app.db.edit().remove("genres:" + item.id).putString("curated:" + item.id, LibraryArchive.fields(metadata).toString()).apply();
                dialog.dismiss();
                app.list("lib");
                detail(new Item(item.id));
            } catch (Exception error) { app.error(error); }
        }));
        dialog.show();
    }

    /**
     * request and pendingId hold the picker that is open; 0 and "" mean none is pending.
     */
    private int request;
    private String pendingId = "";

    /**
     * Backup and export open a create-document picker and the other actions an open-document
     * picker. The request is recorded before launching so onResult can match it, and it is cleared
     * if no app can handle the intent.
     */
    private void pick(int action, String id) {
        boolean creating = action == BACKUP || action == EXPORT;
        Intent intent = new Intent(creating ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(action == POSTER ? "image/*"
                : action == BACKUP ? "application/json" : action == EXPORT ? "application/xml" : "*/*");
        if (creating) intent.putExtra(Intent.EXTRA_TITLE, action == BACKUP ? "mediashelf-library.json" : "metadata.nfo");
        // Posters ask for persistable read permission on the chosen image.
        if (action == POSTER) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        request = action;
        pendingId = id;
        try { app.startActivityForResult(intent, action); }
        catch (ActivityNotFoundException error) { request = 0; pendingId = ""; app.error(error); }
    }


    /**
     * Keeps the pending request across activity recreation while the picker is in front.
     */
    void savePending(Bundle output) { output.putInt("libraryDocument", request); output.putString("libraryDocumentId", pendingId); }
    void restorePending(Bundle input) {
        // There is no saved state on a fresh start, so nothing is restored.
        if (input == null) return;
        request = input.getInt("libraryDocument");
        pendingId = input.getString("libraryDocumentId", "");
    }

    /**
     * Collects each library entry's id, file name and merged metadata for the archive functions.
     */
    private List<LibraryArchive.Local> locals() throws Exception {
        List<LibraryArchive.Local> items = new ArrayList<>();
        for (String document : app.entries("lib")) {
            String sourceName = app.db.getString("file:" + document, app.db.getString("n:" + document, ""));
            items.add(new LibraryArchive.Local(document, sourceName, metadata(document)));
        }
        return items;
    }

    private void write(Uri destination, byte[] data) throws Exception {
        // Mode "wt" truncates the document, so a shorter write leaves no old bytes at the end.
        try (OutputStream output = app.getContentResolver().openOutputStream(destination, "wt")) {
            if (output == null) throw new java.io.IOException("Cannot write document");
            output.write(data);
        }
    }

    private void report(int updated, int skipped) {
        app.say(app.l("Обработано", "Оброблено", "Processed") + " " + updated
                + " · " + app.l("пропущено", "пропущено", "skipped") + " " + skipped);
    }

    /**
     * Returns false for codes outside 80..84 so other handlers can take them, and true otherwise.
     * A result that does not match the pending request is consumed and ignored.
     */
    boolean onResult(int action, int status, Intent data) {
        if (action < IMPORT || action > POSTER) return false;
        if (action != request) return true;
        String id = pendingId;
        // The pending state is cleared before the status check, so a cancelled picker also resets
        // it.
        request = 0;
        pendingId = "";
        if (status != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri destination = data.getData();
        // Only content URIs from the document picker are accepted.
        if (!"content".equals(destination.getScheme())) return true;
        // Per-item actions require the item to still be in the library, since it may have been
        // removed while the picker was open.
        if (action != BACKUP && action != RESTORE && !app.entries("lib").contains(id)) return true;
        // All document work runs on the io executor; results reach the UI only through ui().
        app.io.execute(() -> {
            try {
                if (action == BACKUP) {
                    LibraryArchive.Backup backup = LibraryArchive.backup(locals());
                    write(destination, backup.bytes);
                    ui(() -> report(backup.saved, backup.skipped));
                    return;
                }
                if (action == RESTORE) {
                    // Restore reads the archive with a limit of 24 * 1024 * 1024 passed to
                    // Nfo.readLimited.
                    byte[] archive = read(destination.toString(), input -> Nfo.readLimited(input, 24 * 1024 * 1024));
                    LibraryArchive.Merge merge = LibraryArchive.merge(locals(), archive);
                    // The merge is only computed here; nothing is written until the user confirms.
                    ui(() -> confirmRestore(merge));
                    return;
                }
                if (action == EXPORT) {
                    JSONObject metadata = metadata(id);
                    if (metadata.optString("title").isEmpty()) {
                        String sourceName = app.db.getString("file:" + id, app.db.getString("n:" + id, ""));
                        // Without a title, export uses the file name, but only when
                        // LibraryArchive.key gives a non-empty key for it.
                        if (!LibraryArchive.key(sourceName).isEmpty()) metadata.put("title", sourceName);
                    }
                    write(destination, LibraryArchive.nfo(metadata));
                    ui(() -> app.say("NFO ✓"));
                    return;
                }
                if (action == IMPORT) {
                    JSONObject curated = LibraryArchive.fromNfo(read(destination.toString(), Nfo::read));
                    ui(() -> {
                        // The imported NFO becomes the curated metadata, and the genre override is
                        // dropped so the imported genres take effect.
                        app.db.edit().remove("genres:" + id).putString("curated:" + id, curated.toString()).apply();
                        app.list("lib"); detail(new Item(id)); });
                    return;
                }
                // Reading only the image bounds checks that the bytes form a decodable image
                // without allocating pixels; anything else throws.
                byte[] image = read(destination.toString(), input -> {
                    byte[] bytes = Nfo.readLimited(input, 8 * 1024 * 1024);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new java.io.IOException("Invalid poster");
                    return bytes;
                });
                // The key is the same every time for an id, so a new pick overwrites the previous
                // file.
                String key = savedPoster(id);
                File target = posterFile(key);
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new java.io.IOException("Cannot create art directory");
                AtomicFile output = new AtomicFile(target);
                FileOutputStream stream = output.startWrite();
                try { stream.write(image); output.finishWrite(stream); }
                catch (java.io.IOException error) { output.failWrite(stream); throw error; }
                ui(() -> {
                    // Stores the picked reference and removes the "artChecked:" key for the item.
                    app.db.edit().putString("pickedPoster:" + id, key).remove("artChecked:" + id).apply();
                    // For items with a "tv:" key, app.watch.art is refreshed with the item's id
                    // and name.
                    if (app.db.contains("tv:" + id)) app.watch.art.refresh(id,
                            app.db.getString("n:" + id, app.filename(Uri.parse(id))));
                    // The reference string does not change when a poster is re-picked, so the
                    // whole cache is cleared; otherwise the old bitmap would be served.
                    posters.evictAll(); app.list("lib"); });
            } catch (Exception error) { app.error(error); }
        });
        return true;
    }

    /**
     * Runs on the UI thread and drops the action if the activity is finishing or destroyed.
     */
    private void ui(Runnable action) { app.runOnUiThread(() -> { if (!app.isDestroyed() && !app.isFinishing()) action.run(); }); }

    /**
     * With no matched changes only the counts are reported. Otherwise the user confirms before
     * anything is written.
     */
    private void confirmRestore(LibraryArchive.Merge merge) {
        if (merge.changes.isEmpty()) { report(0, merge.skipped); return; }
        new AlertDialog.Builder(app)
                .setTitle(app.l("Обновить описания?", "Оновити описи?", "Update descriptions?"))
                .setMessage(app.l("Совпадений", "Збігів", "Matched") + " " + merge.changes.size()
                        + " · " + app.l("пропущено", "пропущено", "skipped") + " " + merge.skipped)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    SharedPreferences.Editor editor = app.db.edit();
                    try {
                        for (java.util.Map.Entry<String, JSONObject> change : merge.changes.entrySet()) {
                            String id = change.getKey();
                            JSONObject metadata = metadata(id), fields = change.getValue();
                            Iterator<String> keys = fields.keys();
                            // Archive fields are laid over the item's current merged metadata, so
                            // only keys present in the archive change. The whole result is stored
                            // as curated.
                            while (keys.hasNext()) { String key = keys.next(); metadata.put(key, fields.get(key)); }
                            // The genre override is dropped only when the archive supplies genres,
                            // so the restored list takes effect.
                            if (fields.has("genre")) editor.remove("genres:" + id);
                            editor.putString("curated:" + id, metadata.toString());
                        }
                        editor.apply();
                        app.list("lib");
                        report(merge.changes.size(), merge.skipped);
                    } catch (Exception error) { app.error(error); }
                }).show();
    }
}
