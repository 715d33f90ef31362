package info.syvolix.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Cinema app's search suggestion provider (package app.infinitus.cinema,
 * content://app.infinitus.cinema.search/search_suggest_query/QUERY), not production code. It
 * answers from the catalogue file of TmdbServer, matching titles as TmdbServer does, in the
 * device's language: one row per movie with its title, "Movie • YEAR • GENRE,GENRE — OVERVIEW",
 * year, IMDb id, w342 poster URL on image.tmdb.org and the rating on a five-star scale.
 * install(FILE) makes it that app's provider; the start does so with -Dcinema=FILE.
 */
public final class CinemaSearchProvider extends ContentProvider {
    static final String PACKAGE = "app.infinitus.cinema", AUTHORITY = "app.infinitus.cinema.search";
    private static final String[] COLUMNS = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_RATING_SCORE, "media_type", "imdb_id"};
    private static File catalogue;

    /** Installs the Cinema app with this provider answering from the catalogue file. */
    public static void install(File file) {
        catalogue = file;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.name = CinemaSearchProvider.class.getName();
        provider.packageName = PACKAGE;
        provider.exported = true;
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = PACKAGE;
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.applicationInfo = provider.applicationInfo;
        app.providers = new ProviderInfo[]{provider};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        Robolectric.buildContentProvider(CinemaSearchProvider.class).create(provider);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String query = path.size() > 1 ? path.get(1) : selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "";
        String language = getContext().getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        try {
            for (Map<String, Object> movie : TmdbServer.movies(catalogue)) {
                if (!TmdbServer.matches(movie, query, language)) continue;
                String year = String.valueOf(movie.get("release_date")).split("-")[0];
                StringBuilder genres = new StringBuilder();
                for (Object genre : (List<?>) movie.get("genres")) genres.append(genres.length() > 0 ? "," : "").append(((Map<?, ?>) genre).get("name"));
                rows.addRow(new Object[]{movie.get("id"), TmdbServer.localized(movie, "title", language),
                        "Movie • " + year + " • " + genres + " — " + TmdbServer.localized(movie, "overview", language), year,
                        "https://image.tmdb.org/t/p/w342/" + movie.get("poster"),
                        String.format(Locale.ROOT, "%.1f", ((Number) movie.get("vote_average")).doubleValue() / 2), "movie",
                        movie.get("imdb_id")});
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    @Override public String getType(Uri uri) { return SearchManager.SUGGEST_MIME_TYPE; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
