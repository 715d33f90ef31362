/*
 * Builds the Blu-ray pages: a start page for choosing an ISO, a disc folder or a typed path, and a
 * saved-disc list. inspect reads a disc's playlists and flags on the io executor, then show lists
 * playable playlists and starts playback. controls shows a chapter dialog for the playlist that is
 * playing. generation and the captured page number discard background results once the user has
 * moved on. A disc is saved to the "discs" set only after it yields a playable playlist.
 */
package info.syvolix.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class DiscBrowser {

    /**
     * Request codes for the system pickers; result recognises only these two values.
     */
    static final int PICK_ISO = 824;
    static final int PICK_FOLDER = 825;

    private final Main mainActivity;
    /**
     * Raised by each inspect call; a background result is shown only if no later inspect has
     * started.
     */
    private int generation;

    DiscBrowser(Main mainActivity) { this.mainActivity = mainActivity; }

    /**
     * Stops the disc menu and releases any player, so a browser page never runs over live
     * playback.
     */
    private void leavePlayback() {
        mainActivity.discMenu.stop();
        if (mainActivity.video || mainActivity.player != null) {
            mainActivity.release();
            mainActivity.video = false;
            mainActivity.frame = null;
            mainActivity.sub = null;
        }
    }

    void open() {
        leavePlayback();
        mainActivity.page("Blu-ray · ISO / BDMV");
        mainActivity.label(mainActivity.l(
                "Образы ISO и папки BDMV без шифрования",
                "Образи ISO та теки BDMV без шифрування",
                "Unencrypted ISO images and BDMV folders"), 16);
        mainActivity.btn(mainActivity.l("Выбрать ISO", "Обрати ISO", "Choose ISO"),
                () -> pick(false));
        mainActivity.btn(mainActivity.l("Выбрать папку диска", "Обрати теку диска", "Choose disc folder"),
                () -> pick(true));
        mainActivity.btn(mainActivity.l("Путь к ISO / BDMV", "Шлях до ISO / BDMV", "ISO / BDMV path"),
                () -> mainActivity.input("Blu-ray", mainActivity.db.getString("disc.path", "/storage/"), input -> {
                    // Plain paths become file URIs; input that already has a file: or smb: prefix
                    // is passed on unchanged.
                    String source = input.startsWith("file:") || input.startsWith("smb:")
                            ? input : Uri.fromFile(new File(input)).toString();
                    mainActivity.db.edit().putString("disc.path", input).apply();
                    inspect(source, new File(input).getName());
                }));
        // The saved set is copied and sorted so buttons appear in stable alphabetical order.
        List<String> saved = new ArrayList<>(mainActivity.entries("discs"));
        Collections.sort(saved);
        for (String source : saved) {
            String title = mainActivity.db.getString("disc.name:" + source, "Blu-ray");
            mainActivity.btn(title, () -> inspect(source, title))
                    .setOnLongClickListener(view -> {
                        PlaybackDialogs.builder(mainActivity).setTitle(title)
                                .setItems(new String[]{mainActivity.l(
                                        "Убрать из списка", "Прибрати зі списку", "Remove from list")},
                                        (dialog, which) -> {
                                    Set<String> entries = mainActivity.entries("discs");
                                    entries.remove(source);
                                    mainActivity.db.edit().putStringSet("discs", entries).apply();
                                    // Rebuilds the page so the removed disc disappears from the
                                    // list.
                                    open();
                                }).show();
                        return true;
                    });
        }
    }

    private void pick(boolean folder) {
        Intent request = new Intent(folder
                ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT);
        // Only the ISO picker sets a MIME type and the openable category; the folder picker asks
        // for a document tree.
        if (!folder) request.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        // The persistable flag lets result keep read access through takePersistableUriPermission.
        request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            mainActivity.startActivityForResult(request, folder ? PICK_FOLDER : PICK_ISO);
        } catch (ActivityNotFoundException error) {
            mainActivity.say(mainActivity.l(
                    "На этой прошивке нет системного выбора. Укажите путь к диску.",
                    "У цій прошивці немає системного вибору. Вкажіть шлях до диска.",
                    "No system picker on this firmware. Enter the disc path."));
        }
    }

    boolean result(int requestCode, int resultCode, Intent data) {
        // Returns true for its own request codes even when the user cancelled, so the caller stops
        // handling the result.
        if (requestCode != PICK_ISO && requestCode != PICK_FOLDER) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                mainActivity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {}
            inspect(uri.toString(), mainActivity.name(uri));
        }
        return true;
    }

    void inspect(String source, String title) {
        leavePlayback();
        mainActivity.page("Blu-ray · " + title);
        mainActivity.label(mainActivity.l(
                "Чтение структуры диска…", "Читання структури диска…", "Reading disc structure…"), 17);
        // A token and page number are captured so a slow read cannot draw onto a newer page or an
        // older request.
        int token = ++generation;
        int captured = mainActivity.page;
        mainActivity.io.execute(() -> {
            try (DiscFile disc = new DiscFile(mainActivity, source)) {
                // A source that no playlist address can carry (user info, a fragment, an illegal
                // character) fails here like an unreadable disc, so it is neither listed nor saved.
                DiscAddress.playlist(source, 0);
                long[][] list = DiscNative.titles(disc.handle);
                int features = DiscNative.flags(disc.handle);
                mainActivity.runOnUiThread(() -> {
                    // The success path also checks isFinishing, so no page is built for a closing
                    // activity.
                    if (mainActivity.page == captured && token == generation && !mainActivity.isFinishing()) {
                        show(source, title, list, features);
                    }
                });
            } catch (Exception | LinkageError error) {
                Log.w("TZDisc", "Disc inspection failed", error);
                mainActivity.runOnUiThread(() -> {
                    if (mainActivity.page == captured && token == generation) {
                        mainActivity.label(mainActivity.l(
                                "Не удалось открыть диск. Проверьте доступ, структуру BDMV и отсутствие шифрования.",
                                "Не вдалося відкрити диск. Перевірте доступ, структуру BDMV та відсутність шифрування.",
                                "Cannot open disc. Check access, BDMV structure and encryption."), 17);
                        mainActivity.btn(mainActivity.l("Назад", "Назад", "Back"), this::open);
                    }
                });
            }
        });
    }

    private void show(String source, String title, long[][] found, int features) {
        List<long[]> playable = new ArrayList<>();
        if (found != null) for (long[] item : found) {
            // An entry needs at least five values and a positive duration in item[1]; other
            // entries are dropped.
            if (item != null && item.length >= 5 && item[1] > 0) playable.add(item);
        }
        // Sorted by duration, longest first, so the main feature is usually at the top.
        playable.sort((a, b) -> Long.compare(b[1], a[1]));
        mainActivity.page("Blu-ray · " + title);
        mainActivity.folderBack = this::open;
        // An unplayable disc returns here before the save below, so it never joins the saved list.
        if (playable.isEmpty()) {
            mainActivity.label(mainActivity.l(
                    "Нет доступных плейлистов", "Немає доступних списків відтворення",
                    "No playable playlists"), 17);
            return;
        }
        Set<String> entries = mainActivity.entries("discs");
        entries.add(source);
        // The title is stored per source so the saved-list button and the Other-playlist path
        // reuse it.
        mainActivity.db.edit().putStringSet("discs", entries)
                .putString("disc.name:" + source, title).apply();
        mainActivity.label(mainActivity.l(
                "Выберите фильм / плейлист", "Оберіть фільм / список відтворення",
                "Choose feature / playlist"), 18);
        // Bit 0: the disc has an HDMV menu.
        if ((features & 1) != 0) {
            mainActivity.btn(mainActivity.l(
                    "Оригинальное меню HDMV · Premium", "Оригінальне меню HDMV · Premium",
                    "Original HDMV menu · Premium"),
                    () -> mainActivity.discMenu.start(source, title));
        }
        // Bit 1: the disc uses BD-J.
        if ((features & 2) != 0) {
            mainActivity.label(mainActivity.l(
                    "BD-J: оригинальное Java-меню пока недоступно. Фильм можно открыть из списка.",
                    "BD-J: оригінальне Java-меню поки недоступне. Фільм можна відкрити зі списку.",
                    "BD-J: original Java menus are not yet available. Select a feature below."), 14);
        }
        for (long[] item : playable) {
            String url = DiscAddress.playlist(source, (int) item[0]);
            // For item {800, 7265000, 3, _, 24} the row reads "00800 · 2:01:05 · 24 chapters · 3
            // clips"; the clip part appears only when item[2] exceeds 1.
            String row = String.format(Locale.ROOT, "%05d · %s · %d ", item[0], time(item[1]), item[4])
                    + mainActivity.l("глав", "розділів", "chapters")
                    + (item[2] > 1 ? " · " + item[2] + mainActivity.l(" частей", " частин", " clips") : "");
            mainActivity.mediaButton(row, url, () -> {
                // Clears headers, subtitle and browse state left from earlier media before playing
                // the disc address.
                mainActivity.headers.clear();
                mainActivity.subtitle = "";
                mainActivity.sessionTools.forgetBrowse();
                mainActivity.play(url, title + " · " + String.format(Locale.ROOT, "%05d", item[0]));
            });
        }
    }

    void controls() {
        // An active disc menu handles its own controls; otherwise a non-disc URL falls back to the
        // browser page.
        if (mainActivity.discMenu.active()) { mainActivity.discMenu.controls(); return; }
        DiscAddress address = DiscAddress.parse(mainActivity.url);
        if (address == null) { open(); return; }
        String current = mainActivity.url;
        int backPage = mainActivity.page;
        mainActivity.io.execute(() -> {
            try (DiscFile disc = new DiscFile(mainActivity, address.source)) {
                long[] data = DiscNative.select(disc.handle, address.playlist);
                mainActivity.runOnUiThread(() -> {
                    // Drops the result if playback stopped, the page changed or another URL
                    // started while the disc was read.
                    if (mainActivity.player == null || mainActivity.page != backPage
                            || !current.equals(mainActivity.url)) return;
                    // data[4] holds the chapter count and data[5] onward the chapter start times,
                    // so chapter i uses data[i + 4]; entry 0 is the Other-playlist item.
                    String[] chapters = new String[(int) data[4] + 1];
                    chapters[0] = mainActivity.l("Другой плейлист", "Інший список відтворення", "Other playlist");
                    for (int i = 1; i < chapters.length; i++) {
                        chapters[i] = mainActivity.l("Глава ", "Розділ ", "Chapter ") + i
                                + " · " + time(data[i + 4]);
                    }
                    PlaybackDialogs.builder(mainActivity)
                            .setTitle("Blu-ray · " + mainActivity.l("Главы", "Розділи", "Chapters"))
                            .setItems(chapters, (dialog, which) -> {
                                // Checked again at click time because the dialog can stay open
                                // after playback changes.
                                if (mainActivity.player == null || !current.equals(mainActivity.url)) return;
                                if (which == 0) {
                                    // Releases the player before inspect; inspect's leavePlayback
                                    // then finds video false.
                                    mainActivity.release();
                                    mainActivity.video = false;
                                    inspect(address.source, mainActivity.db.getString("disc.name:" + address.source, "Blu-ray"));
                                } else mainActivity.player.seekTo(data[which + 4]);
                            }).show();
                });
            } catch (Exception error) { mainActivity.error(error); }
        });
    }

    /**
     * Whole seconds only: 3725000 ms gives "1:02:05", and hours are not wrapped past 99.
     */
    static String time(long milliseconds) {
        long seconds = milliseconds / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600,
                seconds / 60 % 60, seconds % 60);
    }
}
