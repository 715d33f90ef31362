/*
 * Picks and checks TMDB title-logo URLs. select walks the included logos and skips entries with an
 * unexpected file path or bad dimensions. It ranks the rest by language: the requested primary
 * language first, then no language, then English, and drops all others. Within a rank the larger
 * pixel area wins. confirmed accepts a stored logo only for a TMDB movie or tv entry with a
 * positive id and a w500 PNG URL, and cached reuses that check.
 */
package info.syvolix.player;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TmdbTitleLogo {
    static String select(JSONObject included, String language) {
        JSONArray logos = included == null ? null : included.optJSONArray("logos");
        // Only the primary subtag is compared, so en-US or pt_BR reduce to en and pt. language
        // must not be null.
        String primary = language.toLowerCase(Locale.ROOT).split("[-_]", 2)[0];
        String chosen = "";
        int chosenRank = 99;
        long chosenArea = -1;
        for (int index = 0; logos != null && index < logos.length(); index++) {
            JSONObject logo = logos.optJSONObject(index);
            if (logo == null) continue;
            String path = logo.optString("file_path", "");
            if (!path.matches("/[a-zA-Z0-9_-]+\\.png")) continue;
            int width = logo.optInt("width");
            int height = logo.optInt("height");
            if (!TitleArtwork.validDimensions(width, height)) continue;

            // A JSON null language counts as empty, so the logo ranks as language-neutral.
            String code = logo.isNull("iso_639_1") ? "" : logo.optString("iso_639_1", "");
            int rank = code.equals(primary) ? 0
                    : code.isEmpty() ? 1
                    : code.equals("en") ? 2 : 3;
            if (rank == 3) continue;
            long area = (long) width * height;
            // The strict comparison keeps the earlier logo when two of the same rank have equal
            // area.
            if (rank < chosenRank || (rank == chosenRank && area > chosenArea)) {
                chosen = "https://image.tmdb.org/t/p/w500" + path;
                chosenRank = rank;
                chosenArea = area;
            }
        }
        // An empty string means no usable logo, including when logos is missing or details are
        // null.
        return chosen;
    }

    static String confirmed(JSONObject details) {
        if (details == null || details.optInt("tmdb_id") <= 0
                || !"tmdb".equals(details.optString("catalog_source"))) return "";
        String type = details.optString("tmdb_type");
        if (!type.equals("movie") && !type.equals("tv")) return "";
        String logo = details.optString("title_logo", "");
        // The whole stored URL must match, so a URL with another host or size path is rejected.
        return logo.matches("https://image\\.tmdb\\.org/t/p/w500/[a-zA-Z0-9_-]+\\.png")
                ? logo : "";
    }

    /**
     * Reused only when both stored values still equal the current query and language;
     * details must not be null.
     */
    static String cached(JSONObject details, String query, String language) {
        return query.equals(details.optString("logo_query"))
                && language.equals(details.optString("logo_language"))
                ? confirmed(details) : "";
    }

    static boolean visible(boolean enabled, boolean captionsRendered, boolean logoCandidateStarted) {
        return enabled && !captionsRendered && logoCandidateStarted;
    }
}
