/*
 * Browses WebDAV servers and hands their videos to the player. A Session holds one server root,
 * its Basic authorization value and an OkHttp client; sessions are cached per root URL and rebuilt
 * from app.accounts when needed. open lists saved roots, form probes a server with a PROPFIND
 * before saving it, and browse lists one folder per page. Each listed video gets "webdav:<url>"
 * naming its root and "davPrivate:<url>" saying whether credentials were used, which owns,
 * privateItem, factory and reconnect read back at playback time.
 */
package info.syvolix.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class WebDavLibrary {
    /**
     * Requests only each entry's display name and resource type, enough to tell folders from files
     * and label them.
     */
    private static final String PROPERTIES =
            "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/>" +
            "<D:resourcetype/></D:prop></D:propfind>";
    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");

    static final class Session {
        final URI root; final String authorization; final OkHttpClient client;
        Session(URI root, String username, String password) {
            this.root = root;
            // An empty username means anonymous access; the empty authorization string is what the
            // rest of the class tests for.
            authorization = username.isEmpty() ? "" : Credentials.basic(username, password, StandardCharsets.UTF_8);
            // credentials are only sent to the root's origin, also after redirects
            client = new OkHttpClient.Builder().followRedirects(true).followSslRedirects(false).addNetworkInterceptor(chain -> {
                // As a network interceptor this runs for every redirect hop, so the header is
                // stripped and re-added only on hops matching the root; redirects between http and
                // https are not followed at all.
                Request request = chain.request();
                Request.Builder replacement = request.newBuilder().removeHeader("Authorization");
                if (!authorization.isEmpty() && DavEntries.sameOrigin(this.root, request.url().uri()))
                    replacement.header("Authorization", authorization);
                return chain.proceed(replacement.build());
            }).build();
        }

        List<DavEntries.Entry> children(URI folder) throws Exception {
            // Depth 1 asks for the folder and its direct children only.
            Request request = new Request.Builder().url(folder.toURL())
                    .method("PROPFIND", RequestBody.create(XML, PROPERTIES)).header("Depth", "1").build();
            try (Response response = client.newCall(request).execute()) {
                // Anything but 207 Multi-Status, including an unfollowed redirect, fails with the
                // exact message "HTTP <code>", which browse shows to the user.
                if (response.code() != 207 || response.body() == null) throw new IOException("HTTP " + response.code());
                URI reached = response.request().url().uri();
                // The final URL after redirects must keep the root's origin, and it is passed to
                // the parser along with the body.
                if (!DavEntries.sameOrigin(root, reached)) throw new IOException("WebDAV redirect changed server");
                return DavEntries.parse(reached, response.body().byteStream());
            }
        }
    }

    private final Main app;
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    WebDavLibrary(Main app) { this.app = app; }
    /**
     * An item belongs to WebDAV once browse or openFile has stored its root under "webdav:" plus
     * its URL.
     */
    boolean owns(String uri) { return app.db.contains("webdav:" + uri); }

    boolean privateItem(String uri) {
        // Private means listed with credentials, or its root currently has a cached credentialed
        // session.
        Session session = sessions.get(app.db.getString("webdav:" + uri, ""));
        return app.db.getBoolean("davPrivate:" + uri, false)
                || session != null && !session.authorization.isEmpty();
    }

    DataSource.Factory factory(String uri) {
        String root = app.db.getString("webdav:" + uri, "");
        Session session = savedSession(root);
        // Without saved credentials a Session client is still used, keeping the same redirect and
        // header handling with no Authorization.
        if (session == null) session = new Session(URI.create(root), "", "");
        return new DefaultDataSource.Factory(app, new OkHttpDataSource.Factory(session.client).setUserAgent("SYVOLIX Player"));
    }

    /**
     * Returns true only when it opens a sign-in form: the item is private, its root is known and
     * no credentialed session loads; on success the item plays again with headers and subtitle
     * cleared.
     */
    boolean reconnect(String uri, String title) {
        if (!privateItem(uri)) return false;
        String root = app.db.getString("webdav:" + uri, "");
        Session session = savedSession(root);
        if (session != null && !session.authorization.isEmpty()) return false;
        if (root.isEmpty()) return false;
        form(root, true, ready -> { app.headers.clear(); app.subtitle = ""; app.play(uri, title); });
        return true;
    }

    /**
     * Loads stored credentials for a root on first use and caches the session; an empty root or no
     * stored credentials gives null, and misses are not cached, so later calls ask app.accounts
     * again.
     */
    private Session savedSession(String root) {
        Session session = sessions.get(root);
        if (session == null && !root.isEmpty()) {
            String[] credentials = app.accounts.load(root);
            if (credentials != null) { session = new Session(URI.create(root), credentials[0], credentials[1]); sessions.put(root, session); }
        }
        return session;
    }

    private interface Connected { void use(Session session); }

    /**
     * Merges the saved set with the single root stored under "webdavRoot".
     */
    Set<String> roots() { Set<String> roots = app.entries("dav.roots"); String old = app.db.getString("webdavRoot", ""); if (!old.isEmpty()) roots.add(old); return roots; }

    void openRoot(String root) {
        Session saved = savedSession(root);
        if (saved != null) browse(saved, saved.root);
        else form(root, false, ready -> browse(ready, ready.root));
    }

    void open() {
        List<String> roots = new ArrayList<>(roots());
        Collections.sort(roots);
        if (roots.isEmpty()) { openRoot("https://"); return; }
        List<String> names = new ArrayList<>(roots);
        names.add(app.l("Добавить сервер", "Додати сервер", "Add server"));
        new AlertDialog.Builder(app).setTitle("WebDAV").setItems(names.toArray(new String[0]), (dialog, choice) ->
                openRoot(choice < roots.size() ? roots.get(choice) : "https://")).show();
    }

    /**
     * credentialsOnly locks the address field. The OK listener is installed on show to replace the
     * default handler, which would dismiss the dialog on a validation error or before the async
     * probe finishes.
     */
    private void form(String prefill, boolean credentialsOnly, Connected connected) {
        LinearLayout form = new LinearLayout(app); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(app.dp(20), 0, app.dp(20), 0);
        EditText addressInput = new EditText(app), usernameInput = new EditText(app), passwordInput = new EditText(app);
        addressInput.setSingleLine(true); addressInput.setText(prefill); addressInput.setEnabled(!credentialsOnly);
        usernameInput.setSingleLine(true); usernameInput.setHint(app.l("Пользователь", "Користувач", "Username"));
        passwordInput.setSingleLine(true); passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); passwordInput.setHint(app.l("Пароль", "Пароль", "Password"));
        form.addView(addressInput); form.addView(usernameInput); form.addView(passwordInput);
        AlertDialog dialog = new AlertDialog.Builder(app).setTitle(credentialsOnly ? app.l("Войти в WebDAV", "Увійти до WebDAV", "Sign in to WebDAV") : "WebDAV")
                .setView(form).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnShowListener(parent -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                URI root = DavEntries.folder(DavEntries.address(addressInput.getText().toString()));
                String username = usernameInput.getText().toString(); String password = passwordInput.getText().toString();
                // A colon would break Basic auth's user:password split; a password without a
                // username, or an empty username when signing in, is rejected too.
                if (username.contains(":") || username.isEmpty() && (!password.isEmpty() || credentialsOnly)) { usernameInput.setError(app.l("Укажите имя пользователя", "Введіть ім’я користувача", "Enter a username")); return; }
                if (!username.isEmpty() && !"https".equalsIgnoreCase(root.getScheme())) { addressInput.setError(app.l("Для входа нужен HTTPS", "Для входу потрібен HTTPS", "Use HTTPS to send credentials")); return; }
                String rootUrl = root.toASCIIString();
                Session session = new Session(root, username, password);
                // Prevents a second probe while one runs; it is enabled again only on failure.
                button.setEnabled(false);
                app.io.execute(() -> {
                    try {
                        // Listing the root proves the address and credentials work; only then are
                        // the credentials saved.
                        session.children(root); app.accounts.save(rootUrl, username, password);
                        // If the dialog was closed meanwhile, nothing is cached or listed and the
                        // callback is skipped, though the credentials are already saved.
                        app.runOnUiThread(() -> { if (!dialog.isShowing()) return; sessions.put(rootUrl, session); Set<String> roots = roots(); roots.add(rootUrl); app.db.edit().putString("webdavRoot", rootUrl).putStringSet("dav.roots", roots).apply(); dialog.dismiss(); connected.use(session); });
                    } catch (Exception ex) { app.runOnUiThread(() -> { if (dialog.isShowing()) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); app.error(ex); } }); }
                });
            } catch (IllegalArgumentException ex) { addressInput.setError("https://server/folder/"); }
        }));
        dialog.show();
    }

    private void browse(Session session, URI folder) {
        // The page number captured after app.page lets late results be dropped once another page
        // has opened or the activity is gone.
        app.page("WebDAV · " + folder.getPath()); int page = app.page;
        // Outside the root an up button is added and kept as app.folderBack; resolve("..") moves
        // to the parent folder.
        if (!session.root.getPath().equals(folder.getPath())) { app.folderBack = () -> browse(session, folder.resolve("..")); app.btn("↑  ..", app.folderBack); }
        TextView status = new TextView(app);
        status.setText(app.l("Чтение папки…", "Читання теки…", "Reading folder…"));
        app.col.addView(status);
        // On failure the status shows a generic error, with the HTTP code appended only for an
        // exact "HTTP nnn" message from children, plus a Reconnect button opening the full form.
        app.io.execute(() -> {
            try {
                List<DavEntries.Entry> entries = session.children(folder);
                app.runOnUiThread(() -> {
                    if (page != app.page || app.isDestroyed()) return;
                    entries.sort((left, right) -> EpisodeFiles.compare(left.name, right.name));
                    // First pass: videos keeps the sorted playable files for the playlist, and
                    // each file's root and private flag are stored for playback.
                    Map<String, String> videos = new LinkedHashMap<>(); SharedPreferences.Editor edit = app.db.edit(); int items = 0;
                    for (DavEntries.Entry entry : entries) {
                        // A file counts as video if either its display name or its URL path passes
                        // app.movie.
                        if (entry.folder || (!app.movie(entry.name) && !app.movie(entry.url.getPath()))) continue;
                        String uri = entry.url.toASCIIString(); videos.put(uri, entry.name);
                        edit.putString("webdav:" + uri, session.root.toASCIIString()).putBoolean("davPrivate:" + uri, !session.authorization.isEmpty());
                    }
                    edit.apply();
                    // Second pass builds the buttons: folders open a nested browse, videos open
                    // openFile, other files are not shown.
                    for (DavEntries.Entry entry : entries) {
                        if (entry.folder) { app.btn("▸  " + entry.name, () -> browse(session, entry.url)); items++; continue; }
                        if (!app.movie(entry.name) && !app.movie(entry.url.getPath())) continue;
                        app.mediaButton(entry.name, entry.url.toASCIIString(), () -> openFile(session, entry, videos)); items++;
                    }
                    status.setText(items == 0 ? app.l("Видео и папок нет", "Відео та тек немає", "No folders or videos") : "");
                });
            } catch (Exception ex) { app.runOnUiThread(() -> { if (page != app.page || app.isDestroyed()) return; String detail = ex instanceof IOException && String.valueOf(ex.getMessage()).matches("HTTP [0-9]{3}") ? " · " + ex.getMessage() : ""; status.setText(app.l("Не удалось прочитать папку", "Не вдалося прочитати теку", "Could not read folder") + detail); app.btn(app.l("Подключиться снова", "Підключитися знову", "Reconnect"), () -> form(session.root.toASCIIString(), false, ready -> browse(ready, ready.root))); }); }
        });
    }

    /**
     * Stores the item's root and private flag again before acting. Play hands the whole folder map
     * to openBrowse with this item's URL; the other choice adds it to the "lib" list.
     */
    private void openFile(Session session, DavEntries.Entry file, Map<String, String> videos) {
        String uri = file.url.toASCIIString();
        String[] options = {app.l("Воспроизвести", "Відтворити", "Play"), app.l("В медиатеку", "До медіатеки", "Add to library")};
        new AlertDialog.Builder(app).setTitle(file.name).setItems(options, (dialog, choice) -> {
            app.db.edit().putString("webdav:" + uri, session.root.toASCIIString()).putBoolean("davPrivate:" + uri, !session.authorization.isEmpty()).apply();
            if (choice == 0) app.sessionTools.openBrowse(videos, uri);
            else { app.add("lib", uri, file.name); app.say(app.l("Добавлено в медиатеку", "Додано до медіатеки", "Added to library")); }
        }).show();
    }
}
