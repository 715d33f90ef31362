/*
 * Reduces a file label to a title and optional year, then queries a search suggestion content
 * provider for matching movie rows and returns their artwork. parse, canonical and identify work
 * offline. lookupDetails accepts only rows that agree on type, canonical title and year, and
 * returns nothing when matching rows point to different movies. lookup flattens this to a string
 * that is empty on any miss.
 */
package info.syvolix.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.net.URI;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Poster lookup through the Cinema search suggestion provider. */
final class CatalogPoster {
    private static final String AUTHORITY = "app.infinitus.cinema.search";

    static final class Movie {
        final String name; final String year;
        Movie(String name, String year) { this.name = name; this.year = year; }
    }

    private static final Pattern YEAR = Pattern.compile(
            "(?:^|[\\s(\\[])(19\\d{2}|20\\d{2})(?=$|[\\s)\\]])");
    private static final Pattern RELEASE = Pattern.compile(
            "(?i)\\s+(?:2160p|1080[pi]|720p|4k|blu[ -]?ray|web[ -]?dl|web[ -]?rip|bdrip|x26[45]|h26[45]|hevc|hdr10|remux)\\b.*");

    /** Conservatively reduces a filename to a title and optional year without contacting a resolver. */
    static Movie parse(String label) {
        // Labels containing control characters or any of / \ : @ ? = & % are rejected outright.
        if (label == null || label.length() > 350 || label.matches("(?s).*[\\p{Cntrl}/\\\\:@?=&%].*")) return null;
        // Drops a known video extension and turns runs of dots, underscores and plus signs into
        // single spaces.
        label = label.replaceFirst("(?i)\\.(mkv|mp4|avi|ts|m4v|mov|webm)$", "")
                .replaceAll("[._+]+", " ").replaceAll("\\s+", " ").trim();
        Matcher year = YEAR.matcher(label);
        String parsedYear = "";
        // The first year with text before it wins, and everything from it on is cut.
        // "Movie.Name.2019.1080p.mkv" gives title "Movie Name" and year 2019, while the leading
        // year in "2012 Film" is passed over.
        while (year.find()) {
            String title = label.substring(0, year.start()).trim();
            if (!title.isEmpty()) { parsedYear = year.group(1); label = title; break; }
        }
        // Release tags and everything after them are removed, then any trailing brackets, dashes
        // and spaces.
        label = RELEASE.matcher(label).replaceFirst("").replaceFirst("[\\s(\\[–-]+$", "").trim();
        return label.length() < 2 || label.length() > 100 ? null : new Movie(label, parsedYear);
    }

    /** Canonical form for comparing two labels. */
    static String canonical(String label) {
        // Case, compatibility forms and punctuation runs are flattened, so "Amélie: Part II"
        // becomes "amélie part ii".
        return Normalizer.normalize(label, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** Prefers the first label and uses the second when it names the same title and the first has no year. */
    static Movie identify(String candidate, String fallback) {
        // A first label "Movie Name" with fallback "Movie Name (2019)" returns the fallback, which
        // carries year 2019.
        Movie preferred = parse(candidate);
        Movie backup = parse(fallback);
        if (preferred == null) return backup;
        if (preferred.year.isEmpty() && backup != null
                && canonical(preferred.name).equals(canonical(backup.name))) {
            return backup;
        }
        return preferred;
    }

    static String lookup(Context context, String label) {
        return lookup(context, label, null);
    }

    /** @return https artwork for an exact title and optional year, otherwise an empty string. */
    static String lookup(Context context, String primary, String fallback) {
        Movie intended = identify(primary, fallback);
        JSONObject data = intended == null ? null : lookupDetails(context, intended);
        // A missing art field also yields an empty string.
        return data == null ? "" : data.optString("art");
    }

    /**
     * Accepts a movie row only when its type, exact title and optional year agree; conflicting
     * same-title rows are rejected rather than chosen silently.
     */
    static JSONObject lookupDetails(Context context, Movie intended) {
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("search_suggest_query").appendPath(intended.name).build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null) return null;
            JSONObject accepted = null;
            String acceptedIdentity = null;
            while (cursor.moveToNext()) {
                // Skips non-movie rows and rows whose title differs after canonicalization.
                if (!"movie".equals(value(cursor, "media_type"))
                        || !canonical(intended.name).equals(canonical(value(cursor, "suggest_text_1")))) continue;
                String year = value(cursor, "suggest_production_year");
                if (!intended.year.isEmpty() && !intended.year.equals(year)) continue;
                String id = value(cursor, "imdb_id");
                String art = value(cursor, "suggest_result_card_image");
                // Rows are compared by an id of the form tt plus digits when one is present,
                // otherwise by year plus artwork URL.
                String identity = id.matches("tt[0-9]+") ? id : year + "|" + art;
                // Matching rows with different identities are ambiguous, so nothing is returned.
                if (acceptedIdentity != null && !acceptedIdentity.equals(identity)) return null;
                // Details come from the first matching row, and artwork from the last matching row
                // that has a valid image.
                if (accepted == null) accepted = MovieCatalog.infinitusData(
                        value(cursor, "suggest_text_1"), year, value(cursor, "suggest_text_2"),
                        value(cursor, "suggest_rating_score"));
                if (validImage(art)) accepted.put("art", art);
                acceptedIdentity = identity;
            }
            return accepted;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Missing columns and null values both read as an empty string.
     */
    private static String value(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : "";
    }

    /**
     * Passes only absolute https URLs with a host and no user info, query or fragment. Malformed
     * strings fail.
     */
    static boolean validImage(String raw) {
        try {
            URI uri = URI.create(raw);
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getQuery() == null
                    && uri.getFragment() == null;
        } catch (IllegalArgumentException ignored) { return false; }
    }
}
