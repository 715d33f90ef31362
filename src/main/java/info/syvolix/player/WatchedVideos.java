/*
 * Keeps a watched flag per video in app.db under "watched:" plus a location key, and keeps
 * on-screen views showing it. identity turns a URI into that key, resolving file, storage-document
 * and media URIs to WatchedKey's local form before falling back to WatchedKey.address. toggle and
 * completed write the flag, then refresh walks the content view tree and re-renders every view
 * registered through bind.
 */
package info.syvolix.player;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

final class WatchedVideos {
    private static final String PREFIX = "watched:";
    private final Main app;
    /**
     * Maps a raw URI to its key; entries are added only in identity and never removed.
     */
    private final Map<String, String> identities = new HashMap<>();

    WatchedVideos(Main app) { this.app = app; }

    String label() { return app.l("Просмотрено", "Переглянуто", "Watched"); }

    String action(String uri) { return isWatched(uri)
            ? app.l("Снять отметку «Просмотрено»", "Зняти позначку «Переглянуто»", "Mark as unwatched")
            : app.l("Отметить просмотренным", "Позначити переглянутим", "Mark as watched"); }

    String identity(String uri) {
        Uri parsed = Uri.parse(uri);
        boolean mediaStore = "content".equals(parsed.getScheme()) && "media".equals(parsed.getAuthority());
        String cached = mediaStore ? null : identities.get(uri);
        if (cached != null) return cached;

        String id = "file".equals(parsed.getScheme()) ? WatchedKey.localPath(parsed.getPath()) : null;
        if ("content".equals(parsed.getScheme())) {
            if ("com.android.externalstorage.documents".equals(parsed.getAuthority())) {
                try { id = WatchedKey.document(DocumentsContract.getDocumentId(parsed)); }
                catch (IllegalArgumentException ignored) { }
            } else if ("media".equals(parsed.getAuthority())) {
                // Asks the provider for the file path column; a missing row, a null cursor or a
                // provider error leaves id null, so the raw URI fallback is used.
                try (Cursor c = app.getContentResolver().query(parsed, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    if (c != null && c.moveToFirst()) id = WatchedKey.localPath(c.getString(0));
                } catch (RuntimeException ignored) { }
            }
        }
        if (id == null) id = WatchedKey.address(uri);

        // MediaStore ids and unresolved content URIs are not cached
        if (!mediaStore && !("content".equals(parsed.getScheme()) && id.startsWith("uri:")))
            identities.put(uri, id);
        return id;
    }

    /**
     * The stored value is the completion time in milliseconds, so any positive value means
     * watched; a missing key reads as 0.
     */
    boolean isWatched(String uri) { return app.db.getLong(PREFIX + identity(uri), 0) > 0; }

    void completed(String uri) {
        app.db.edit().putLong(PREFIX + identity(uri), System.currentTimeMillis()).apply();
    }

    void toggle(String uri) {
        boolean watched = isWatched(uri);
        if (!watched) {
            completed(uri);
            // The saved position is keyed by the raw URI, not the identity, so it is cleared
            // separately from the watched flag.
            app.db.edit().remove("pos:" + uri).apply();
            app.watch.finished(uri);
        } else {
            app.db.edit().remove(PREFIX + identity(uri)).apply();
        }
        refresh();
        // watched still holds the state from before the toggle, so the message reports the new
        // state.
        app.say(watched ? app.l("Отметка снята", "Позначку знято", "Marked as unwatched") : label());
    }

    void menu(String uri, String title) {
        PlaybackDialogs.builder(app).setTitle(title)
                .setItems(new String[]{action(uri)}, (dialog, choice) -> toggle(uri))
                .show();
    }

    void bind(View view, String uri, Consumer<Boolean> render) {
        // The tag replaces any earlier binding on this view, and refresh finds bindings only
        // through this tag id.
        view.setTag(R.id.watched_binding, new Binding(uri, render));
        render.accept(isWatched(uri));
    }

    void button(Button button, String uri, String baseText) {
        bind(button, uri, watched -> {
            // Watched buttons get a check-mark prefix, and the content description adds the label
            // so screen readers hear the state too.
            button.setText(watched ? "✓  " + baseText : baseText);
            button.setContentDescription(baseText + (watched ? " · " + label() : ""));
        });
    }

    void refresh() { refresh(app.findViewById(android.R.id.content)); }

    /**
     * Depth-first walk from the given view; each view tagged with a Binding is re-rendered,
     * costing one watched lookup per bound view.
     */
    private void refresh(View view) {
        if (view == null) return;
        Object tag = view.getTag(R.id.watched_binding);
        if (tag instanceof Binding) {
            Binding binding = (Binding) tag;
            binding.render.accept(isWatched(binding.uri));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                refresh(group.getChildAt(index));
        }
    }

    private static final class Binding {
        final String uri; final Consumer<Boolean> render;
        Binding(String uri, Consumer<Boolean> render) { this.uri = uri; this.render = render; }
    }
}
