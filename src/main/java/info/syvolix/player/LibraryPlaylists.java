/*
 * Stores named playlists as JSON arrays of strings in app.db. One key holds the list of playlist
 * ids. Each id has a name key and an items key, and each item's display name is kept under a
 * single "n:" key shared by all lists.
 */
package info.syvolix.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

final class LibraryPlaylists {

    private static final String IDS = "session.playlists";

    private final Main app;

    LibraryPlaylists(Main app) {
        this.app = app;
    }

    List<String> listIds() {
        return strings(IDS);
    }

    String listName(String id) {
        return app.db.getString("session.name:" + id, "");
    }

    PlaylistOrder order(String id) {
        return new PlaylistOrder(strings("session.items:" + id));
    }

    String createList(String name) {
        // Random ids keep two playlists with the same name apart.
        String id = UUID.randomUUID().toString();
        List<String> ids = listIds();
        ids.add(id);
        app.db.edit()
                .putString(IDS, new JSONArray(ids).toString())
                .putString("session.name:" + id, name)
                .apply();
        return id;
    }

    void addToList(String id, String item, String name) {
        PlaylistOrder order = order(id);
        order.add(item);
        app.db.edit().putString("session.items:" + id, new JSONArray(order.items()).toString())
                .putString("n:" + item, name).apply();
    }

    private List<String> strings(String key) {
        List<String> result = new ArrayList<>();
        try {
            // A missing key parses as an empty array; unparseable text gives an empty list.
            JSONArray values = new JSONArray(app.db.getString(key, "[]"));
            for (int i = 0; i < values.length(); i++) {
                String value = values.optString(i, "");
                // Empty strings are skipped, and so are null array slots, because optString turns
                // them into "".
                if (!value.isEmpty())
                    result.add(value);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }
}
