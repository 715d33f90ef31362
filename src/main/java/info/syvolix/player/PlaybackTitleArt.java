/*
 * Adds a title-logo image at the front of a top bar during playback and fills it from a background
 * thread. The constructor builds a hidden ImageView, gathers candidate image sources in priority
 * order, and hands them to a single-thread worker. The worker loads each candidate until one
 * decodes, and otherwise asks TMDB and caches the answer. A decoded bitmap is posted to the main
 * looper, where apply keeps it only if the same player and media are still showing. The volatile
 * closed flag and the in-flight call let close stop the worker from another thread, and
 * updateVisibility shows the image only when a preference, the play state and a loaded bitmap
 * allow it.
 */
package info.syvolix.player;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

final class PlaybackTitleArt implements AutoCloseable
{
    /**
     * One client serves every instance. Redirects are off, so a response only counts if it comes
     * from the exact URL that was asked for. callTimeout caps a whole request at six seconds,
     * while connecting and each read get three.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .callTimeout(6, TimeUnit.SECONDS).connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS).followRedirects(false)
            .followSslRedirects(false).build();
    private final Main app;
    private final String media, displayTitle, language;
    private final TextView name;
    private final ImageView image;
    private final Player player;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written by close and read on the worker thread between steps; volatile makes the write
     * visible there without locking.
     */
    private volatile boolean closed;
    /**
     * Holds the HTTP call now running on the worker, so close can cancel it from another thread;
     * it is null between requests.
     */
    private volatile Call call;
    /**
     * Set only in apply, which runs on the main looper, and cleared in close; updateVisibility
     * treats non-null as "there is art to show".
     */
    private Bitmap bitmap;

    PlaybackTitleArt(final Main app, final LinearLayout top, final TextView name)
    {
        this.app = app;
        this.name = name;
        media = app.url;
        player = app.player;
        displayTitle = app.title;
        language = app.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        image = new ImageView(app);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setContentDescription(app.title);
        image.setFocusable(false);
        image.setVisibility(View.GONE);
        // Inserted at index 0 so it sits before the other children, with a 1x1 placeholder size
        // until apply sizes it from the real bitmap.
        top.addView(image, 0, new LinearLayout.LayoutParams(1, 1));

        // Built on the calling thread before the worker starts, because it reads the launch intent
        // and stored preferences.
        final List<String> candidates = candidates();
        worker.execute(() -> {
            try {
                for (String candidate : candidates) {
                    // Checked before each candidate, so a close or interrupt stops the loop
                    // between downloads as well as inside read.
                    if (closed || Thread.currentThread().isInterrupted()) return;
                    final Bitmap loaded = load(candidate);
                    if (loaded != null) {
                        // If close ran while this candidate was decoding, nothing will show the
                        // bitmap, so its memory is freed here.
                        if (closed) loaded.recycle();
                        else ui.post(() -> apply(loaded));
                        // The first candidate that decodes ends the task, and the TMDB lookup is
                        // then skipped.
                        return;
                    }
                }
                // Reached only when no candidate decoded; an empty result means there is no token,
                // no match or a failure.
                final String logo = lookupTmdb();
                if (logo.isEmpty() || closed) return;
                final Bitmap loaded = load(logo);
                if (loaded != null) ui.post(() -> apply(loaded));
            } finally {
                // The executor runs just this one task, so shutting it down here lets its thread
                // end once the task finishes.
                worker.shutdown();
            }
        });
    }

    private List<String> candidates()
    {
        // Insertion order is the priority order, and the set drops repeated sources so the same
        // URL is not fetched twice.
        final LinkedHashSet<String> sources = new LinkedHashSet<>();
        try {
            // The cached TMDB record is stored under "pauseLogo:" plus the media URL; a missing
            // key parses as an empty object, and any failure is ignored.
            final String cached = TmdbTitleLogo.cached(new JSONObject(app.db.getString("pauseLogo:" + media, "{}")), displayTitle, language);
            if (!cached.isEmpty()) sources.add(cached);
        } catch (Exception ignored) {}
        final Intent launch = app.getIntent();
        // Intent extras are used only when the intent's data names the media now playing, so art
        // passed in for another title is not shown.
        if (launch != null && TitleArtwork.sameMedia(media, launch.getDataString())) {
            final Map<String, String> provided = new HashMap<>();
            for (String key : TitleArtwork.KEYS) {
                try {
                    // Only String or Uri extras are taken. A RuntimeException from reading the
                    // extras skips that key alone.
                    final Object value = launch.getExtras() == null ? null : launch.getExtras().get(key);
                    if (value instanceof String || value instanceof Uri) provided.put(key, value.toString());
                } catch (RuntimeException ignored) {}
            }
            sources.addAll(TitleArtwork.provided(provided));
        }
        // After the intent extras, stored records rank curated, then meta, then catalog.
        for (String prefix : new String[] {"curated:", "meta:", "catalog:"}) {
            try {
                final JSONObject json = new JSONObject(app.db.getString(prefix + media, "{}"));
                final Map<String, String> values = new HashMap<>();
                // Missing keys become empty strings, leaving TitleArtwork.provided to decide which
                // values to keep.
                for (String key : TitleArtwork.KEYS) values.put(key, json.optString(key, ""));
                sources.addAll(TitleArtwork.provided(values));
            } catch (Exception ignored) {}
        }
        // Sidecar files come last, as file URIs, which load accepts only through its sameDirectory
        // branch.
        for (File file : TitleArtwork.sidecars(media)) sources.add(file.toURI().toString());
        return new ArrayList<>(sources);
    }

    private String lookupTmdb()
    {
        if (closed) return "";
        try {
            final String[] account = app.accounts.load("https://api.themoviedb.org");
            // A stored account for the TMDB API is needed, and its second element is the token
            // that validToken must accept.
            if (account == null || !MovieCatalog.validToken(account[1])) return "";
            final CatalogPoster.Movie result = MovieCatalog.query(displayTitle);
            if (result == null) return "";
            final JSONObject details = MovieCatalog.lookup(app, result, language, account[1]);
            final String logo = TmdbTitleLogo.confirmed(details);
            if (!logo.isEmpty() && !closed) {
                // Records the language and title used for the lookup, the same two values
                // TmdbTitleLogo.cached receives when this record is read back in candidates.
                details.put("logo_language", language).put("logo_query", displayTitle);
                app.db.edit().putString("pauseLogo:" + media, details.toString()).apply();
            }
            return logo;
        } catch (Exception ignored) {
            return "";
        }
    }

    private Bitmap load(final String source)
    {
        try {
            // Sources that TitleArtwork.validSource rejects are never opened.
            if (!TitleArtwork.validSource(source)) return null;
            final byte[] data;
            final Uri uri = Uri.parse(source);
            if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
                final Call current = HTTP.newCall(new Request.Builder().url(source).build());
                // The call is published before closed is checked. Either close sees it and cancels
                // it, or this check sees closed, so a close cannot fall between the two.
                call = current;
                if (closed) {
                    current.cancel();
                    return null;
                }
                try (Response response = current.execute()) {
                    final ResponseBody body = response.body();
                    // A declared length over 2 MiB is refused at once. An unknown length of -1
                    // passes here, and read then enforces the same limit.
                    if (!response.isSuccessful() || body == null || body.contentLength() > 2L * 1024 * 1024) return null;
                    data = read(body.byteStream());
                } finally {
                    // Cleared so that a later close does not cancel a call that has already
                    // finished.
                    call = null;
                }
            } else if ("content".equals(uri.getScheme())) {
                // Only foreign providers that granted read access are accepted.
                if (uri.getAuthority().startsWith(app.getPackageName() + ".")
                        || app.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) return null;
                // openInputStream can return null, which is treated as an unreadable source.
                try (InputStream input = app.getContentResolver().openInputStream(uri)) {
                    if (input == null) return null;
                    data = read(input);
                }
            } else if (TitleArtwork.sameDirectory(media, source)) {
                final File file = new File(new URI(source));
                // File length is checked before opening, with the same 2 MiB limit as the network
                // and content branches.
                if (!file.isFile() || !file.canRead() || file.length() > 2L * 1024 * 1024) return null;
                try (InputStream input = new FileInputStream(file)) { data = read(input); }
            } else return null;

            if (closed) return null;
            final BitmapFactory.Options probe = new BitmapFactory.Options();
            // A bounds-only decode reads the width and height without allocating pixels, so
            // oversized or undecodable data is rejected cheaply.
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, probe);
            if (!TitleArtwork.validDimensions(probe.outWidth, probe.outHeight)) return null;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size from TitleArtwork scales the decode down, for example a factor of 2
            // halves each side.
            options.inSampleSize = TitleArtwork.sampleSize(probe.outWidth, probe.outHeight);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception | OutOfMemoryError error) {
            return null;
        }
    }

    /**
     * Copies the stream in 8 KiB chunks and checks the limit before each write. For example, with
     * 2,090,000 bytes held and another 8,192 read, the total of 2,098,192 exceeds 2,097,152 and
     * the copy fails.
     */
    private byte[] read(final InputStream input) throws IOException
    {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // Stops within one chunk of close or an interrupt. load catches the exception and
            // returns null.
            if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (output.size() + read > 2 * 1024 * 1024) throw new IOException("Title image too large");
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }

    private void apply(final Bitmap loaded)
    {
        // The bitmap is dropped and freed if the owner closed, the player was replaced, the media
        // changed or the activity is finishing.
        if (closed || app.player != player || !TitleArtwork.sameMedia(media, app.url) || app.isFinishing()) {
            loaded.recycle();
            return;
        }
        bitmap = loaded;
        final int availableWidth = app.getResources().getDisplayMetrics().widthPixels;
        // The width limit is a quarter of the screen, clamped between dp(64) and dp(160). For
        // example, on a 1080 px screen it is 270 px, as long as that lies between those two
        // bounds.
        final int maxWidth = Math.min(app.dp(160), Math.max(app.dp(64), availableWidth / 4));
        // The result is scaled to fit within that width and dp(68) of height.
        final int[] size = TitleArtwork.fit(loaded.getWidth(), loaded.getHeight(), maxWidth, app.dp(68));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size[0], size[1]);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMarginEnd(app.dp(14));
        image.setLayoutParams(params);
        image.setImageBitmap(loaded);
        updateVisibility();
    }

    void updateVisibility()
    {
        // The preference defaults to shown. TmdbTitleLogo.visible combines it with the player's
        // play-when-ready state and whether a bitmap is loaded.
        image.setVisibility(TmdbTitleLogo.visible(app.db.getBoolean("video.pauseTitleLogo", true), player.getPlayWhenReady(), bitmap != null) ? View.VISIBLE : View.GONE);
    }

    @Override public void close()
    {
        // Set first, so the worker's checks in the loop, in load and in read see it before the
        // cancel and interrupt arrive.
        closed = true;
        final Call current = call;
        if (current != null) current.cancel();
        // shutdownNow interrupts the worker thread, which the loop and read both check.
        worker.shutdownNow();
        image.setImageDrawable(null);
        image.setVisibility(View.GONE);
        bitmap = null;
        // Detaches the view so the top bar no longer holds it after close.
        if (image.getParent() instanceof ViewGroup) ((ViewGroup)image.getParent()).removeView(image);
    }
}
