/*
 * Exports and imports per-item library metadata as a versioned JSON archive, and renders the same
 * metadata as NFO-style XML. Items are matched across libraries by a SHA-256 of the normalized
 * relative path, never by storage id. backup writes each key with its sanitized metadata, and
 * merge maps archive keys back to local ids. fields is the single sanitizer used on export, on
 * import and for XML output, so all three see the same whitelisted, length-capped values. Keys
 * that are empty or shared by several items on either side are skipped and counted, never guessed.
 */
package info.syvolix.player;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/* Keeps portable library metadata separated from storage-specific item ids. */
final class LibraryArchive {
    /**
     * 24 << 20 is 25,165,824 bytes, the largest archive backup will produce.
     */
    static final int LIMIT = 24 << 20;
    private static final String FORMAT = "syvolix-player-library";
    private static final String[] FIELDS = {"title", "year", "rating", "plot",
        "series", "season", "episode", "set"};

    /**
     * Pairs a storage id with its path key; the key is empty when key() rejects the path.
     */
    static final class Local {
        final String id, key; final JSONObject metadata;
        Local(String itemId, String relativePath, JSONObject rawMetadata)
            throws Exception {
            id = itemId; key = key(relativePath); metadata = rawMetadata;
        }
    }

    /**
     * Serialized archive bytes with counts of items written and items skipped.
     */
    static final class Backup { byte[] bytes; int saved, skipped; }
    /**
     * Import result: sanitized metadata keyed by local item id, plus how many archive records
     * could not be applied.
     */
    static final class Merge {
        final Map<String,JSONObject> changes = new LinkedHashMap<>();
        int skipped;
    }

    /**
     * Only string values of whitelisted fields are copied, so a year stored as a number is
     * dropped; plot is cut to 8192 characters and the rest to 512.
     */
    static JSONObject fields(JSONObject raw) throws Exception {
        JSONObject out = new JSONObject();
        for (String field : FIELDS) {
            Object value = raw.opt(field);
            if (!(value instanceof String))
                continue;
            String text = (String) value;
            int limit = field.equals("plot") ? 8192 : 512;
            out.put(field, text.substring(0, Math.min(text.length(), limit)));
        }
        // Takes the first 50 entries, keeps non-empty trimmed strings cut to 128 characters and
        // removes duplicates after cutting, in first-seen order. A genre array always yields a
        // genre key, even if nothing survives.
        JSONArray source = raw.optJSONArray("genre");
        if (source != null) {
            Set<String> genres = new LinkedHashSet<>();
            for (int i = 0, n = Math.min(source.length(), 50); i < n; i++) {
                Object value = source.opt(i);
                if (value instanceof String) {
                    String text = ((String) value).trim();
                    if (!text.isEmpty())
                        genres.add(text.substring(0, Math.min(text.length(), 128)));
                }
            }
            out.put("genre", new JSONArray(genres));
        }
        return out;
    }

    /**
     * Routes parsed NFO values through fields so they get the same filtering as archive data; set
     * comes from nfo.collection.
     */
    static JSONObject fromNfo(Nfo nfo) throws Exception {
        return fields(new JSONObject()
            .put("title", nfo.title).put("year", nfo.year)
            .put("rating", nfo.rating).put("plot", nfo.plot)
            .put("series", nfo.series).put("season", nfo.season)
            .put("episode", nfo.episode).put("set", nfo.collection)
            .put("genre", new JSONArray(nfo.genres)));
    }

    private static String escape(String value) {
        // Strips control characters other than CR, LF and tab, then escapes ampersand first so the
        // entities added for angle brackets are not escaped twice.
        return value.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "")
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void element(StringBuilder xml, String tag, String value) {
        if (!value.isEmpty())
            xml.append('<').append(tag).append('>').append(escape(value))
               .append("</").append(tag).append(">\n");
    }

    static byte[] nfo(JSONObject raw) throws Exception {
        JSONObject meta = fields(raw);
        // Any series or episode text gives an episodedetails root; otherwise the root is movie.
        boolean episode = !meta.optString("series").isEmpty()
            || !meta.optString("episode").isEmpty();
        String root = episode ? "episodedetails" : "movie";
        StringBuilder xml = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(root).append(">\n");
        // Tags follow the field names except series, written as showtitle; empty values produce no
        // element.
        for (String field : FIELDS)
            element(xml, field.equals("series") ? "showtitle" : field,
                meta.optString(field));
        JSONArray genres = meta.optJSONArray("genre");
        if (genres != null)
            for (int i = 0; i < genres.length(); i++)
                element(xml, "genre", genres.getString(i));
        return xml.append("</").append(root).append(">\n")
            .toString().getBytes(StandardCharsets.UTF_8);
    }

    static String key(String relativePath) throws Exception {
        // Trimming, NFC and lower case make differently composed or cased names share one key.
        // Paths that are empty, longer than 512 characters, or contain control characters, slash,
        // backslash, colon, question mark or hash yield an empty key.
        String path = Normalizer.normalize(relativePath.trim(),
            Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
        if (path.isEmpty() || path.length() > 512
            || path.matches("(?s).*[\\p{Cntrl}/\\\\:?#].*"))
            return "";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            path.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(64);
        // Lowercase hex, two digits per byte: byte 0xA3 (-93) masks to 163, giving 'a' from 163 >>
        // 4 = 10 and '3' from 163 & 0x0f; the mask stops the sign from reaching the high digit.
        for (byte b : digest)
            out.append(Character.forDigit((b & 0xff) >> 4, 16))
               .append(Character.forDigit(b & 0x0f, 16));
        return out.toString();
    }

    /**
     * The empty key is counted too, so duplicate detection covers every item.
     */
    private static Map<String,Integer> counts(List<Local> items) {
        Map<String,Integer> out = new HashMap<>();
        for (Local item : items)
            out.merge(item.key, 1, Integer::sum);
        return out;
    }

    static Backup backup(List<Local> items) throws Exception {
        Backup out = new Backup();
        Map<String,Integer> occurrences = counts(items);
        JSONArray array = new JSONArray();
        for (Local item : items) {
            // When two local items share a key, both are skipped, not just the extra one.
            if (item.key.isEmpty()
                || occurrences.get(item.key) != 1
                || item.metadata.length() == 0) {
                out.skipped++;
                continue;
            }
            array.put(new JSONObject().put("key", item.key)
                .put("metadata", fields(item.metadata)));
            out.saved++;
        }
        // Both limits are checked after building the archive and throw instead of truncating.
        if (array.length() > 10000)
            throw new IOException("Archive exceeds record limit");
        out.bytes = new JSONObject()
            .put("format", FORMAT).put("version", 1).put("items", array)
            .toString().getBytes(StandardCharsets.UTF_8);
        if (out.bytes.length > LIMIT)
            throw new IOException("Archive exceeds size limit");
        return out;
    }

    static Merge merge(List<Local> items, byte[] bytes) throws Exception {
        // getJSONArray throws when items is missing, so a malformed archive fails as a whole
        // instead of adding to the skip count.
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        JSONArray array = root.getJSONArray("items");
        if (!FORMAT.equals(root.optString("format")) || root.optInt("version") != 1
            || array.length() > 10000) throw new IOException("Unsupported archive");
        Map<String,Integer> localCounts = counts(items);
        Map<String,String> index = new HashMap<>();
        // Only keys held by exactly one local item are indexed, so an ambiguous path never
        // receives metadata.
        for (Local item : items)
            if (localCounts.get(item.key) == 1)
                index.put(item.key, item.id);
        Map<String,Integer> archiveCounts = new HashMap<>();
        // Counting archive keys first lets a key listed twice be skipped at every occurrence.
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null)
                archiveCounts.merge(item.optString("key"), 1, Integer::sum);
        }
        Merge out = new Merge();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String key = item == null ? "" : item.optString("key");
            String id = index.get(key);
            JSONObject raw = item == null ? null : item.optJSONObject("metadata");
            // Short-circuit order matters: the archiveCounts lookup runs only for a hex key taken
            // from a real record, which is always counted, so it never unboxes null.
            if (id == null || !key.matches("[0-9a-f]{64}")
                || archiveCounts.get(key) != 1 || raw == null) {
                out.skipped++;
                continue;
            }
            // Imported metadata is sanitized again; a record whose fields all drop out counts as
            // skipped.
            JSONObject metadata = fields(raw);
            if (metadata.length() == 0) out.skipped++;
            else out.changes.put(id, metadata);
        }
        return out;
    }
}
