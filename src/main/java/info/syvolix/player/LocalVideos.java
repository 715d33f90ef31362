/*
 * Lists the videos indexed by MediaStore and lets the user browse them by storage volume and
 * folder, either to play them or, in adding mode, to save a whole folder tree as one batch. open
 * checks the read permission and either requests it or calls refresh, and granted handles the
 * answer. refresh queries each external volume on app.io, then on the UI thread replaces items and
 * draws the storage list. draw and up navigate only over the in-memory items, with volume and
 * folder as the current position.
 */
package info.syvolix.player;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

final class LocalVideos {
    private final Main app;
    /**
     * Request code that open passes to requestPermissions.
     */
    static final int PERMISSION = 817;
    private final List<Item> items = new ArrayList<>();
    /**
     * Set by open; in draw it selects the document-tree picker, passes 2 instead of 1 to
     * systemPick and shows the add-folder button.
     */
    private boolean adding;
    /**
     * An empty volume means the storage list is shown; folder is a path relative to the volume
     * ending in a slash, empty at the volume root.
     */
    private String volume = "", folder = "";

    LocalVideos(Main app) { this.app = app; }

    void open(boolean adding) {
        this.adding = adding;
        // From API 33 the broad storage permission is replaced by per-media-type ones, so
        // READ_MEDIA_VIDEO is requested there.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_VIDEO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            app.requestPermissions(new String[]{permission}, PERMISSION);
            return;
        }
        refresh();
    }

    void granted(boolean success) {
        if (success) refresh();
        else app.say(app.l("Для списка файлов нужен доступ к видео",
                "Для списку файлів потрібен доступ до відео", "Video access is needed to list files"));
    }

    private void refresh() {
        app.page(app.l("Видео на устройстве и USB",
                "Відео на пристрої та USB", "Device and USB videos"));
        // The page at the time of the request; the UI callback drops the results if app.page has
        // changed meanwhile.
        int page = app.page;
        app.io.execute(() -> {
            try {
                List<Item> found = new ArrayList<>();
                // RELATIVE_PATH and per-volume content URIs exist only from API 29.
                boolean modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                Uri fallback = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // Before API 29 the folder is taken from the absolute file path.
                String[] columns = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                        modern ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA};
                // Before API 29 only the single "external" volume is queried, through
                // EXTERNAL_CONTENT_URI.
                Set<String> volumes = modern ? MediaStore.getExternalVolumeNames(app)
                        : Collections.singleton("external");
                for (String volume : volumes) {
                    Uri base = modern ? MediaStore.Video.Media.getContentUri(volume) : fallback;
                    try (Cursor cur = app.getContentResolver().query(base, columns, null, null,
                            MediaStore.MediaColumns.DISPLAY_NAME + " ASC")) {
                        while (cur != null && cur.moveToNext()) {
                            Item item = new Item();
                            item.volume = volume;
                            item.name = cur.getString(1);
                            String path = cur.getString(2);
                            // Cursor columns are 0 = _ID, 1 = name, 2 = path; rows without a path
                            // or name are skipped.
                            if (path == null || item.name == null) continue;
                            // Example before API 29: "/storage/emulated/0/Movies/a.mkv" gives
                            // "/storage/emulated/0/Movies/", and stripping leading slashes gives
                            // "storage/emulated/0/Movies/". RELATIVE_PATH is used as it comes.
                            item.dir = modern ? path : (new File(path).getParent() + "/").replaceFirst("^/+", "");
                            item.uri = ContentUris.withAppendedId(base, cur.getLong(0)).toString();
                            found.add(item);
                        }
                    }
                }
                app.runOnUiThread(() -> {
                    if (app.page != page) return;
                    items.clear();
                    items.addAll(found);
                    draw("", "");
                });
            } catch (RuntimeException e) {
                app.error(e);
            }
        });
    }

    /**
     * Shows one level: at the root, one button per distinct volume plus the system picker; inside
     * a volume, subfolder buttons and then the videos of exactly this folder.
     */
    private void draw(String volume, String folder) {
        this.volume = volume;
        this.folder = folder;
        app.page(volume.isEmpty()
                ? app.l("Накопители", "Накопичувачі", "Storage")
                : volume + " / " + folder);
        app.folderBack = volume.isEmpty() ? null : this::up;

        // Case-insensitive, so names differing only by case merge into one button.
        SortedSet<String> directories = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (volume.isEmpty()) {
            for (Item item : items) directories.add(item.volume);
            for (String item : directories) {
                // Both primary-volume names are shown as internal storage; every other volume is
                // labelled USB.
                String label = item.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        || item.equals(MediaStore.VOLUME_EXTERNAL)
                        ? app.l("Внутренняя память", "Внутрішня пам’ять", "Internal storage")
                        : "USB · " + item;
                app.btn(label, () -> draw(item, ""));
            }
            Intent picker = new Intent(adding ? Intent.ACTION_OPEN_DOCUMENT_TREE
                    : Intent.ACTION_OPEN_DOCUMENT);
            // The picker button appears only when some activity can handle the intent.
            if (picker.resolveActivity(app.getPackageManager()) != null) {
                app.btn(app.l("Системный выбор", "Системний вибір", "System picker"),
                        () -> app.systemPick(adding ? 2 : 1));
            }
            if (items.isEmpty()) app.label(app.l("Видео не найдены",
                    "Відео не знайдено", "No indexed videos found"), 16);
            return;
        }

        if (adding) app.btn(app.l("Добавить эту папку и подпапки",
                "Додати цю теку та підтеки", "Add this folder and subfolders"), () -> {
            Map<String, String> batch = new PosterLibrary.Batch();
            for (Item item : items) {
                // Case-insensitive prefix match, so the batch covers this folder and all deeper
                // ones; "Movies/" matches "movies/Kids/".
                if (item.volume.equals(volume) && item.dir.regionMatches(true, 0, folder, 0, folder.length())) batch.put(item.uri, item.name);
            }
            app.saveBatch(batch);
            app.list("lib");
        });
        for (Item item : items) {
            // Same prefix test as the batch above.
            if (!item.volume.equals(volume) || !item.dir.regionMatches(true, 0, folder, 0, folder.length())) continue;
            String rest = item.dir.substring(folder.length());
            // Only the first segment below the folder is kept: with folder "Movies/" and dir
            // "Movies/Kids/Old/", rest is "Kids/Old/" and "Kids/" is added. A dir equal to the
            // folder gives an empty rest and adds nothing.
            int slash = rest.indexOf('/');
            if (slash >= 0) directories.add(rest.substring(0, slash + 1));
        }
        for (String item : directories) app.btn("▸ " + item, () -> draw(volume, folder + item));
        // Keyed by content URI, so a URI appears once; the map is then refilled in
        // EpisodeFiles.compare order so openBrowse iterates it in display order.
        Map<String, String> videos = new LinkedHashMap<>();
        for (Item item : items) if (item.volume.equals(volume) && item.dir.equalsIgnoreCase(folder)) videos.put(item.uri, item.name);
        List<Map.Entry<String, String>> sorted = new ArrayList<>(videos.entrySet());
        sorted.sort((first, second) -> EpisodeFiles.compare(first.getValue(), second.getValue()));
        videos.clear();
        for (Map.Entry<String, String> item : sorted) videos.put(item.getKey(), item.getValue());
        for (Map.Entry<String, String> video : videos.entrySet()) {
            // Each button passes the whole folder map and the clicked URI to openBrowse.
            app.mediaButton(video.getValue(), video.getKey(), () ->
                    app.sessionTools.openBrowse(videos, video.getKey()));
        }
    }

    /**
     * Example: "Movies/Kids/" searches for a slash before the trailing one, finds index 6 and goes
     * to "Movies/"; "Movies/" finds none and goes to the volume root.
     */
    private void up() {
        if (folder.isEmpty()) draw("", "");
        else {
            // Drop the last folder segment, keeping its trailing slash on the parent.
            int index = folder.lastIndexOf('/', folder.length() - 2);
            draw(volume, index < 0 ? "" : folder.substring(0, index + 1));
        }
    }

    /**
     * One indexed video: dir is its slash-ended folder relative to the volume, and uri is the
     * content URI string used as map key.
     */
    private static final class Item {
        String volume;
        String dir;
        String name;
        String uri;
    }
}
