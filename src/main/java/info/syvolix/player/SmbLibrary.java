/*
 * Manages saved SMB shares and lets the user browse them. A share root is saved through a login
 * dialog that first checks that the URL is a listable folder. Saved roots are stored in
 * preferences and passwords in app.accounts. One jcifs context per root is cached in memory.
 * Browsing lists a folder on the io executor and builds buttons on the UI thread. The page number
 * taken when the listing starts is compared afterwards, so results for a page the user has left
 * are dropped.
 */
package info.syvolix.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.CIFSContext;
import jcifs.smb.SmbFile;

final class SmbLibrary {
    private final Main app;
    /**
     * Maps a root URL, as saved by form, to its jcifs context; it is concurrent because io-thread
     * tasks read and fill it while the UI thread removes entries.
     */
    private final Map<String, CIFSContext> sessions = new ConcurrentHashMap<>();

    SmbLibrary(Main app) { this.app = app; }

    /**
     * Returns the "smb.roots" set plus the separate "share" string when that string is non-empty,
     * so a root stored only under "share" still appears.
     */
    Set<String> roots() {
        Set<String> roots = app.entries("smb.roots");
        String old = app.db.getString("share", "");
        if (!old.isEmpty()) roots.add(old);
        return roots;
    }

    /**
     * Adds the root to the set and also makes it the "share" value.
     */
    private void remember(String root) {
        Set<String> roots = roots();
        roots.add(root);
        app.db.edit().putStringSet("smb.roots", roots).putString("share", root).apply();
    }

    // Longest saved root on the same host and port that contains the path.
    String rootFor(String path) {
        Uri uri = Uri.parse(path);
        if (uri.getUserInfo() != null) return null;
        String best = null;
        for (String root : roots()) {
            Uri base = Uri.parse(root);
            if (!Objects.equals(base.getHost(), uri.getHost()) || base.getPort() != uri.getPort()) continue;
            String file = uri.getPath(), folder = base.getPath();
            if (folder == null || file == null || !file.startsWith(folder)) continue;
            if (best == null || root.length() > best.length()) best = root;
        }
        return best;
    }

    /**
     * A path under no saved root gets a fresh anonymous context that is never cached. Otherwise
     * the first call builds a context from the saved login, user at index 0 and password at index
     * 1, or an anonymous one, and later calls reuse it.
     */
    CIFSContext context(String path) throws Exception {
        String root = rootFor(path);
        if (root == null) {
            return Share.context("", "");
        }
        CIFSContext context = sessions.get(root);
        if (context == null) {
            String[] login = app.accounts.load(root);
            context = login == null ? Share.context("", "") : Share.context(login[0], login[1]);
            sessions.put(root, context);
        }
        return context;
    }

    /**
     * Returns true only when it has opened the login form: the path is under a saved root that has
     * neither a cached session nor a saved account. After a successful login, app.openSaved is
     * called again with the same path and title.
     */
    boolean reconnect(String path, String title) {
        if (!path.startsWith("smb://")) return false;
        String root = rootFor(path);
        if (root != null && !sessions.containsKey(root) && app.accounts.load(root) == null) {
            form(root, () -> app.openSaved(path, title));
            return true;
        }
        return false;
    }

    void open() {
        List<String> roots = new ArrayList<>(roots());
        Collections.sort(roots);
        if (roots.isEmpty()) {
            form("smb://", null);
            return;
        }
        // The two action entries come after the sorted roots, so an index equal to roots.size()
        // means add and any higher index means remove.
        List<String> items = new ArrayList<>(roots);
        items.add(app.l("Добавить сервер", "Додати сервер", "Add server"));
        items.add(app.l("Удалить сохранённый сервер", "Видалити збережений сервер", "Remove saved server"));
        new AlertDialog.Builder(app)
            .setTitle("SMB / Samba")
            .setItems(items.toArray(new String[0]), (dialog, i) -> {
                if (i == roots.size()) {
                    form("smb://", null);
                } else if (i > roots.size()) {
                    new AlertDialog.Builder(app).setTitle(app.l("Удалить сервер", "Видалити сервер", "Remove server"))
                        .setItems(roots.toArray(new String[0]), (forget, removedIndex) -> confirmForget(roots.get(removedIndex)))
                        .show();
                } else openRoot(roots.get(i));
            }).show();
    }

    void confirmForget(String root) {
        CheckBox removeMedia = new CheckBox(app);
        removeMedia.setText(app.l("Также убрать фильмы сервера из медиатеки", "Також прибрати фільми сервера з медіатеки", "Also remove this server's library items"));
        removeMedia.setChecked(true);
        new AlertDialog.Builder(app)
            .setTitle(app.l("Удалить сохранённый сервер?", "Видалити збережений сервер?", "Remove saved server?"))
            .setMessage(root + "\n\n" + app.l("Подключение и сохранённый пароль будут удалены. Файлы на сервере, история и «Смотреть позже» сохранятся.", "Підключення та збережений пароль буде видалено. Файли на сервері, історія та «Переглянути пізніше» збережуться.", "The connection and saved password will be removed. Server files, history and Watch later are kept."))
            .setView(removeMedia)
            .setPositiveButton(app.l("Удалить", "Видалити", "Remove"), (dialog, which) -> { forget(root, removeMedia.isChecked()); app.home(); })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * "share" must be cleared when it holds this root, or roots() would add the root back on the
     * next read. The media checkbox chooses between removing the root's library folders and only
     * invalidating the last scan.
     */
    void forget(String root, boolean includeMedia) {
        Set<String> roots = roots();
        roots.remove(root);
        SharedPreferences.Editor edit = app.db.edit().putStringSet("smb.roots", roots);
        if (root.equals(app.db.getString("share", ""))) edit.remove("share");
        edit.apply();
        app.accounts.forget(root);
        sessions.remove(root);
        if (includeMedia) app.libraryFolders.remove(root);
        else app.libraryFolders.invalidateScan();
    }

    /**
     * Goes straight to the listing when a saved account or a live session exists; otherwise it
     * asks for a login first.
     */
    void openRoot(String path) {
        if (app.accounts.load(path) != null || sessions.containsKey(path)) browse(path, path);
        else form(path, null);
    }

    private void form(String suggested, Runnable onConnected) {
        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText url = new EditText(app), user = new EditText(app), pass = new EditText(app);
        url.setSingleLine();
        url.setText(suggested);
        user.setSingleLine();
        user.setHint(app.l("Пользователь", "Користувач", "Username"));
        pass.setSingleLine();
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setHint(app.l("Пароль", "Пароль", "Password"));
        box.addView(url);
        box.addView(user);
        box.addView(pass);

        AlertDialog dialog = new AlertDialog.Builder(app).setTitle("SMB 2/3").setView(box)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, null).create();
        // The OK button is rebound so the dialog stays open until the share is checked.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = url.getText().toString().trim();
            String smbUrl = value.endsWith("/") ? value : value + "/";
            Uri uri = Uri.parse(smbUrl);
            // URLs with embedded credentials are rejected, as rootFor also ignores such paths;
            // login comes only from the two fields.
            if (!"smb".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null) {
                url.setError("smb://server/share/");
                return;
            }
            String login = user.getText().toString();
            String password = pass.getText().toString();
            // Disabled while the check runs so a second tap cannot start a parallel login; it is
            // re-enabled on failure.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            app.io.execute(() -> {
                try {
                    CIFSContext context = Share.context(login, password);
		    // The login only counts if the URL is a directory that can actually be listed.
		    try (SmbFile root = new SmbFile(smbUrl, context)) {
			if (!root.isDirectory()) throw new IOException("folder");
			root.list();
		    }
                    app.accounts.save(smbUrl, login, password);
                    sessions.put(smbUrl, context);
                    // If the dialog was cancelled during the check, this returns without
                    // remembering the root or navigating.
                    app.runOnUiThread(() -> { if (!dialog.isShowing()) return; remember(smbUrl); dialog.dismiss(); if (onConnected != null) onConnected.run(); else browse(smbUrl, smbUrl); });
                } catch (Exception e) {
                    app.runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); app.error(e); });
                }
            });
        }));
        dialog.show();
    }

    private void browse(String root, String path) {
        app.page("SMB · " + Uri.parse(path).getPath());
        // Page number of this listing; async callbacks compare against it and do nothing once
        // another page is shown.
        int expected = app.page;
        if (!path.equals(root)) {
            String trimmed = path.substring(0, path.length() - 1);
            String parent = trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
            app.folderBack = () -> browse(root, parent);
            app.btn("↑  ..", app.folderBack);
        }
        if (path.equals(root)) app.btn(app.l("Удалить сохранённый сервер", "Видалити збережений сервер", "Remove saved server"), () -> confirmForget(root));
        app.btn(app.l("Добавить папку в медиатеку", "Додати теку до медіатеки", "Add folder to library"), () -> {
            // The library revision is captured before the scan starts and is passed to saveScan
            // along with the results.
            int before = app.libraryFolders.revision();
            app.io.execute(() -> {
                try {
                    PosterLibrary.Batch items = new PosterLibrary.Batch();
                    app.scanShare(path, context(path), items, 0, new int[1]);
                    app.runOnUiThread(() -> { app.libraryFolders.saveScan(path, items, before); if (app.page == expected) app.list("lib"); });
                } catch (Exception e) { app.error(e); }
            });
        });
        app.io.execute(() -> {
            try (SmbFile dir = new SmbFile(path, context(path))) {
                // Folders sort case-insensitively, so two names that differ only in case keep just
                // one entry. Files use EpisodeFiles.compare and are limited to names app.movie
                // accepts.
                SortedMap<String, String> folders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), files = new TreeMap<>(EpisodeFiles::compare);
                for (SmbFile child : dir.listFiles()) {
                    try {
                        String name = child.getName();
                        if (child.isDirectory()) folders.put(name, child.getCanonicalPath());
                        else if (app.movie(name)) files.put(name, child.getCanonicalPath());
                    } finally { child.close(); }
                }
                app.runOnUiThread(() -> {
                    if (app.page != expected) return;
                    // Directory names carry a trailing slash, hence "BDMV/"; either that folder or
                    // an index.bdmv file offers disc playback.
                    if (folders.keySet().stream().anyMatch(name -> name.equalsIgnoreCase("BDMV/")) || files.keySet().stream().anyMatch(name -> name.equalsIgnoreCase("index.bdmv")))
                        app.btn(app.l("Открыть Blu-ray диск", "Відкрити Blu-ray диск", "Open Blu-ray disc"), () -> app.discs.inspect(path, "Blu-ray"));
                    folders.forEach((name, full) -> app.btn("▸ " + name, () -> browse(root, full)));
                    // Every listed file's path mapped to its name in display order, handed to
                    // openBrowse together with the tapped file.
                    Map<String, String> names = new LinkedHashMap<>();
                    files.forEach((name, full) -> names.put(full, name));
                    files.forEach((name, full) -> app.mediaButton(name, full, () -> app.sessionTools.openBrowse(names, full)));
                });
            } catch (Exception e) {
                app.runOnUiThread(() -> {
                    if (app.page != expected) return;
                    app.error(e);
                    // On a listing error, "Sign in again" reopens the login for the root and then
                    // reloads this same folder.
                    app.btn(app.l("Войти снова", "Увійти знову", "Sign in again"), () -> form(root, () -> browse(root, path)));
                });
            }
        });
    }
}
