/*
 * Keeps per-source playback records in the activity's SharedPreferences and mirrors them as rows
 * in the Android TV Watch Next provider. Prefixed preference keys link the pieces: "tv:" holds
 * each row's URI, "route:" maps a row's content id back to its source, "callerOwns:" marks sources
 * whose caller handles resume, and "http:" holds request headers. Row writes and removals
 * synchronize on the class object, so they don't interleave across instances. WatchArtwork
 * supplies poster URIs and is refreshed after each successful publish.
 */
package info.syvolix.player;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.tv.TvContract;
import android.net.Uri;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** One owner for resume progress and the launcher's Watch Next row. */
final class ContinueWatching {
    private final Main activity;
    private final SharedPreferences prefs;
    private final ContentResolver resolver;
    final WatchArtwork art;

    ContinueWatching(Main activity) {
        this.activity = activity;
        prefs = activity.db;
        resolver = activity.getContentResolver();
        art = new WatchArtwork(activity);
    }

    /** Stores the request headers of a source, or removes them when there are none. */
    void rememberHeaders(String key, Map<String, String> headers) {
        SharedPreferences.Editor editor = prefs.edit();
        if (headers.isEmpty()) editor.remove("http:" + key);
        else editor.putString("http:" + key, new JSONObject(headers).toString());
        editor.apply();
    }

    void restoreHeaders(String key, Map<String, String> target) {
        // The target is cleared first, so a missing or unparsable entry leaves it empty.
        target.clear();
        try {
            JSONObject saved = new JSONObject(prefs.getString("http:" + key, "{}"));
            saved.keys().forEachRemaining(name -> target.put(name, saved.optString(name)));
        } catch (Exception ignored) {}
    }

    /** Records whether the caller owns resume for this source; if so, any Watch Next row is removed. */
    void external(String key, Intent intent, boolean ownsResume) {
        synchronized (ContinueWatching.class) {
            prefs.edit().putBoolean("callerOwns:" + key, ownsResume).apply();
            if (ownsResume) finished(key); else art.rememberIntent(intent, key);
        }
    }

    /** Updates the poster of an existing Watch Next row; returns true when there is no row. */
    boolean updateArt(String key, String uri) {
        synchronized (ContinueWatching.class) {
            // With no stored row there is nothing to update, which is reported as true. A failed
            // or zero-row update returns false.
            String row = prefs.getString("tv:" + key, "");
            if (row.isEmpty()) return true;
            ContentValues values = new ContentValues();
            values.put("poster_art_uri", uri);
            values.put("poster_art_aspect_ratio", TvContract.WatchNextPrograms.ASPECT_RATIO_16_9);
            try { return resolver.update(Uri.parse(row), values, null, null) > 0; }
            catch (RuntimeException ignored) { return false; }
        }
    }

    /** Saves a Watch Next row: a continue entry with a resume position, otherwise a watch-list entry. */
    boolean publish(String key, String filename, boolean hasResumePosition, long positionMs, long durationMs, long engagementMs) {
        synchronized (ContinueWatching.class) {
            // Sources whose caller owns resume are never published and report false.
            if (prefs.getBoolean("callerOwns:" + key, false)) return false;
            boolean updated = publishRow(key, filename, hasResumePosition, positionMs, durationMs, engagementMs);
            if (updated) art.refresh(key, filename);
            return updated;
        }
    }

    private boolean publishRow(String source, String filename, boolean hasResumePosition, long positionMs, long durationMs, long engagementMs) {
        // A UUID derived from the source keys the row and its deep link.
        String contentId = UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
        // Stores the mapping from the derived id back to the source so the library link can be
        // resolved.
        prefs.edit().putString("route:" + contentId, source).apply();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tzplayer://library/" + contentId),
                activity, Main.class);
        ContentValues values = new ContentValues();
        values.put("type", TvContract.WatchNextPrograms.TYPE_MOVIE);
        // With a resume position the row is a continue entry carrying that position. Otherwise it
        // is a watch-list entry with a null position.
        values.put("watch_next_type", hasResumePosition ? TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE : TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST);
        values.put("internal_provider_id", contentId);
        values.put("content_id", contentId);
        values.put("title", filename);
        values.put("intent_uri", intent.toUri(Intent.URI_INTENT_SCHEME));
        values.put("poster_art_uri", art.current(source));
        values.put("poster_art_aspect_ratio", TvContract.WatchNextPrograms.ASPECT_RATIO_16_9);
        values.put("last_engagement_time_utc_millis", engagementMs);
        if (hasResumePosition) values.put("last_playback_position_millis", positionMs);
        else values.putNull("last_playback_position_millis");
        // A zero or unknown duration is stored as null rather than 0.
        if (durationMs > 0) values.put("duration_millis", durationMs);
        else values.putNull("duration_millis");
        try {
            String existing = prefs.getString("tv:" + source, "");
            // A stored row is updated in place. If no row is stored or the update touches no rows,
            // as when the row was deleted, a new row is inserted and its URI saved.
            if (existing.isEmpty() || resolver.update(Uri.parse(existing), values, null, null) == 0) {
                Uri row = resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values);
                if (row == null) return false;
                prefs.edit().putString("tv:" + source, row.toString()).apply();
            }
            Log.i("TZPlayer", "WatchNext type=" + values.getAsInteger("watch_next_type")
                    + " position=" + positionMs + " duration=" + durationMs);
            return true;
        } catch (RuntimeException ex) {
            Log.w("TZPlayer", "WatchNext update: " + ex.getClass().getSimpleName());
            return false;
        }
    }

    void finished(String key) {
        synchronized (ContinueWatching.class) {
            removeRow(key);
        }
    }

    private void removeRow(String source) {
        String existing = prefs.getString("tv:" + source, "");
        if (existing.isEmpty()) return;
        try {
            resolver.delete(Uri.parse(existing), null, null);
            // The stored URI is removed only after delete returns without throwing, so a failed
            // removal can be retried.
            prefs.edit().remove("tv:" + source).apply();
        } catch (RuntimeException ex) {
            Log.w("TZPlayer", "WatchNext remove: " + ex.getClass().getSimpleName());
        }
    }


    /** Refreshes artwork of Watch Next rows not yet checked or without artwork. */
    void migratePreviousPlayback() {
        // Reads one snapshot of all preferences for the loop.
        Map<String, ?> saved = prefs.getAll();
        for (String key : saved.keySet()) {
            if (!key.startsWith("tv:")) continue;
            String source = key.substring(3);
            // Skips sources already checked that have artwork. Others are refreshed with the
            // stored name, or with the filename derived from the source URI.
            if (saved.containsKey("artChecked:" + source) && art.current(source) != null) continue;
            art.refresh(source, prefs.getString("n:" + source, activity.filename(Uri.parse(source))));
        }

        // Republishes already-recorded progress once.
        if (prefs.getBoolean("migratedContinueV2", false)) return;
        boolean complete = true;
        for (String source : new ArrayList<>(prefs.getStringSet("history", Collections.emptySet()))) {
            long position = prefs.getLong("pos:" + source, 0);
            // Sources without a positive saved position have no progress to republish.
            if (position <= 0) continue;
            complete &= publish(source, prefs.getString("n:" + source, activity.filename(Uri.parse(source))),
                    true, position, prefs.getLong("dur:" + source, 0),
                    prefs.getLong("ts:" + source, 0));
        }
        if (complete) prefs.edit().putBoolean("migratedContinueV2", true).apply();
    }

}
