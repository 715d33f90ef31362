/*
 * Builds a 640x360 JPEG card for each watched URL and publishes it through WatchArtworkProvider,
 * remembering the file token and a source rank in shared preferences. refresh tries sources in a
 * fixed order on a single background thread: a title-only card, a library poster, artwork
 * remembered by rememberIntent, a picture embedded in a local file or a decoded frame, then
 * torrent-server and catalog posters. onRendered adds frames copied from the live surface. Every
 * source ends in store, which keeps a higher-ranked existing card, skips entries marked
 * callerOwns, and only swaps files under a class lock once the new image is fully written.
 */
package info.syvolix.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

final class WatchArtwork {
    /**
     * WIDTH and HEIGHT are the card size and the PixelCopy frame size; LIMIT is 8 << 20 =
     * 8,388,608 bytes, the cap on any downloaded or embedded image and on a torrent sidecar's
     * declared length.
     */
    private static final int WIDTH = 640, HEIGHT = 360, LIMIT = 8 << 20;
    private static final long RETRY_MS = java.util.concurrent.TimeUnit.HOURS.toMillis(24);
    /**
     * Ranks order the sources: store replaces an existing card only with an equal or higher rank,
     * so a LIBRARY poster (6) is never displaced by a FRAME (1), while a TITLE card (0) yields to
     * anything.
     */
    private static final int TITLE = 0, FRAME = 1, CATALOG = 2, TORRENT = 3, EMBEDDED = 4, PROVIDED = 5, LIBRARY = 6;
    /**
     * One thread runs every refresh job and every PixelCopy store, so two stores for the same URL
     * never render at the same time on this path.
     */
    private static final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * URLs with a refresh job queued or running; add returning false is how a second refresh for
     * the same URL is dropped.
     */
    private static final java.util.Set<String> pending = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Each call is capped at 8 seconds, and redirects are not followed, so a 3xx reply counts as
     * unsuccessful in fetch.
     */
    private static final okhttp3.OkHttpClient http = new okhttp3.OkHttpClient.Builder()
            .callTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();
    private final Main app;
    private final android.content.SharedPreferences preferences;
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

    WatchArtwork(Main app) {
        this.app = app;
        preferences = app.db;
    }

    /**
     * Keeps the first extra, in key order, that is a String or Uri of at most 8192 characters and
     * is either a credential-free http(s) URL or a content URI this process holds read permission
     * on whose authority is not under this app's own package name.
     */
    void rememberIntent(android.content.Intent intent, String url) {
        for (String key : new String[]{"poster", "poster_uri", "posterUrl", "artwork_uri",
                android.media.MediaMetadata.METADATA_KEY_ART_URI, android.media.MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI}) {
            Object poster = intent.getExtras() == null ? null : intent.getExtras().get(key);
            if (!(poster instanceof String || poster instanceof android.net.Uri)) continue;
            String value = poster.toString();
            android.net.Uri local = android.net.Uri.parse(value);
            // for non-HTTP artwork, the caller must grant this process permission
            boolean grant = "content".equals(local.getScheme()) && local.getAuthority() != null
                    && app.checkUriPermission(local, android.os.Process.myPid(),
                    android.os.Process.myUid(), android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED
                    && !local.getAuthority().startsWith(app.getPackageName() + ".");
            if (value.length() <= 8192 && (web(value) != null || grant)) {
                // Removing artChecked makes the next refresh skip the 24-hour throttle, so newly
                // offered artwork is fetched promptly; an unchanged value leaves preferences
                // untouched.
                if (!value.equals(preferences.getString("intentArt:" + url, "")))
                    preferences.edit().putString("intentArt:" + url, value).remove("artChecked:" + url).apply();
                return;
            }
        }
    }

    /**
     * Returns a provider URI only when the stored token is well formed and its file still exists,
     * so a deleted file counts as no artwork and lets refresh and store proceed.
     */
    String current(String url) {
        String token = preferences.getString("watchArt:" + url, "");
        return WatchArtworkProvider.token(token) && WatchArtworkProvider.file(app, token).isFile()
                ? WatchArtworkProvider.uri(app, token).toString() : null;
    }

    void refresh(String url, String title) {
        // skip entries whose artwork the caller owns
        if (preferences.getBoolean("callerOwns:" + url, false)) return;
        // A check younger than RETRY_MS is skipped only if a card exists; a negative age, as after
        // the clock moves back, or a missing card forces a new attempt.
        long age = System.currentTimeMillis() - preferences.getLong("artChecked:" + url, 0);
        if (age >= 0 && age < RETRY_MS && current(url) != null) return;
        if (!pending.add(url)) return;
        worker.execute(() -> {
            try {
                // Ownership is read again on the worker because it can change while the job waits
                // in the queue.
                if (preferences.getBoolean("callerOwns:" + url, false)) return;
                // A title card goes in first so the entry has something to show; later sources
                // outrank it.
                if (current(url) == null) store(url, title, null, TITLE);
                // a library poster is tried before every other source
                String key = preferences.getString("pickedPoster:" + url,
                        preferences.getString("poster:" + url, ""));
                if (!key.isEmpty()) {
                    try {
                        Bitmap poster = app.library.watchPoster(key);
                        if (poster != null) { store(url, title, poster, LIBRARY); return; }
                    } catch (Exception ignored) { }
                }
                // artwork remembered from the launching intent
                String offer = preferences.getString("intentArt:" + url, "");
                if (!offer.isEmpty() && tryImage(url, title, offer, PROVIDED)) return;
                android.net.Uri uri = android.net.Uri.parse(url);
                String scheme = uri.getScheme();
                // Only local content and file URIs are opened for embedded art or a decoded frame.
                if ("content".equals(scheme) || "file".equals(scheme)) {
                    try (android.os.ParcelFileDescriptor pfd =
                                 app.getContentResolver().openFileDescriptor(uri, "r")) {
                        // This return leaves the whole job, so the torrent sources below are not
                        // tried; the finally block still records the check.
                        if (pfd == null) return;
                        android.media.MediaMetadataRetriever retriever =
                                new android.media.MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(pfd.getFileDescriptor());
                            byte[] embedded = retriever.getEmbeddedPicture();
                            // Oversized embedded pictures are ignored rather than decoded.
                            Bitmap bitmap = embedded != null && embedded.length <= LIMIT ? decode(embedded) : null;
                            if (bitmap != null) { store(url, title, bitmap, EMBEDDED); return; }
                            // A decoded frame is tried only when no source ranked FRAME or above
                            // has been stored; time -1 with OPTION_CLOSEST_SYNC lets the retriever
                            // pick the frame, and from API 27 it is scaled to the card size.
                            if (preferences.getInt("artRank:" + url, 0) < FRAME) {
                                Bitmap frame = android.os.Build.VERSION.SDK_INT >= 27
                                        ? retriever.getScaledFrameAtTime(-1, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC, WIDTH, HEIGHT)
                                        : retriever.getFrameAtTime(-1, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                if (frame != null && usable(frame)) store(url, title, frame, FRAME);
                            }
                        } finally {
                            retriever.release();
                        }
                    }
                }
                // For torrent streams the order is a poster query parameter, then torrentPoster,
                // then a catalog lookup by title and last path segment; each runs only if the
                // previous one failed.
                TorrStream stream = TorrStream.parse(url);
                if (stream != null) {
                    String caller = uri.getQueryParameter("poster");
                    if (caller == null || !tryImage(url, title, caller, TORRENT)) {
                        if (!torrentPoster(url, title, stream)) {
                            String lookup = CatalogPoster.lookup(
                                    app, title, uri.getLastPathSegment());
                            if (!lookup.isEmpty()) tryImage(url, title, lookup, CATALOG);
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // The check time is written and the URL released even after an exception, so a
                // failed job waits out RETRY_MS only if some card exists.
                preferences.edit().putLong("artChecked:" + url, System.currentTimeMillis()).apply();
                pending.remove(url);
            }
        });
    }

    // poster reported by the torrent server, else an image file beside the video
    private boolean torrentPoster(String url, String title, TorrStream stream) {
        // Any exception, including malformed JSON or a bad URL, makes this source report false so
        // the caller falls back to the catalog.
        try {
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            app.watch.restoreHeaders(url, headers);
            okhttp3.Request status = stream.statusRequest(headers);
            if (status == null) return false;
            org.json.JSONObject reply = new org.json.JSONObject(
                    new String(fetch(status, 1 << 20), java.nio.charset.StandardCharsets.UTF_8));
            // The status reply must describe the same torrent hash, otherwise its poster and file
            // list are not used.
            if (!stream.hash.equalsIgnoreCase(reply.optString("hash"))) return false;
            String poster = reply.optString("poster", "");
            if (!poster.isEmpty() && tryImage(url, title, poster, TORRENT)) return true;
            okhttp3.HttpUrl page = okhttp3.HttpUrl.get(url);
            // The file index comes from an index query parameter, or from the last path segment
            // when the path contains a play segment.
            String index = page.queryParameter("index");
            if (index == null && page.pathSegments().contains("play"))
                index = page.pathSegments().get(page.pathSize() - 1);
            org.json.JSONObject sidecar = torrentSidecar(reply.optJSONArray("file_stats"), index);
            if (sidecar == null) return false;
            String name = sidecar.getString("path");
            name = name.substring(name.lastIndexOf('/') + 1);
            // The image is requested like a stream: the endpoint's last segment is replaced by
            // stream/name, with link, index and a valueless play parameter, sent with the status
            // request's headers.
            okhttp3.HttpUrl art = stream.endpoint.newBuilder()
                    .removePathSegment(stream.endpoint.pathSize() - 1)
                    .addPathSegment("stream").addPathSegment(name)
                    .addQueryParameter("link", stream.hash)
                    .addQueryParameter("index", Integer.toString(sidecar.getInt("id")))
                    .addQueryParameter("play", null).build();
            Bitmap bitmap = decode(fetch(new okhttp3.Request.Builder().url(art)
                    .headers(status.headers()).build(), LIMIT));
            if (bitmap == null) return false;
            store(url, title, bitmap, TORRENT);
            return true;
        } catch (Exception unavailable) {
            return false;
        }
    }

    /**
     * Finds the image file that belongs to the video whose id string equals id, looking only in
     * the video's own folder; returns null when nothing qualifies.
     */
    static org.json.JSONObject torrentSidecar(org.json.JSONArray files, String id) {
        if (files == null || id == null) return null;
        String path = "";
        for (int i = 0; i < files.length(); i++) {
            org.json.JSONObject file = files.optJSONObject(i);
            // If several entries share the id, the last one wins.
            if (file != null && id.equals(file.optString("id"))) path = file.optString("path");
        }
        if (path.isEmpty()) return null;
        // Folder is everything up to and including the last slash, or empty for a top-level file,
        // and sibling paths are compared the same way.
        String folder = path.substring(0, path.lastIndexOf('/') + 1);
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(java.util.Locale.ROOT);
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        java.util.Map<String, org.json.JSONObject> images = new java.util.HashMap<>();
        int videos = 0, listedImages = 0;
        for (int i = 0; i < files.length(); i++) {
            org.json.JSONObject file = files.optJSONObject(i);
            if (file == null) continue;
            String filePath = file.optString("path");
            if (!folder.equals(filePath.substring(0, filePath.lastIndexOf('/') + 1))) continue;
            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1).toLowerCase(java.util.Locale.ROOT);
            // Counts videos and images in that folder; only images with a positive id and a length
            // in 1..LIMIT become candidates, keyed by lower-case name, so a later duplicate name
            // replaces an earlier one.
            if (fileName.matches(".*\\.(mkv|mp4|avi|mov|m4v|webm|ts|m2ts|wmv|mpg|mpeg|vob)$")) videos++;
            if (fileName.matches(".*\\.(jpg|jpeg|webp|png)$")) {
                listedImages++;
                if (file.optInt("id") > 0 && file.optLong("length") > 0
                        && file.optLong("length") <= LIMIT) images.put(fileName, file);
            }
        }
        // With exactly one video, generic names are also accepted: for Movie/Film.mkv beside
        // Movie/poster.jpg, film-poster and film are tried first, then poster.jpg matches; with
        // two videos only film-poster and film count.
        String[] names = videos == 1 ? new String[]{stem + "-poster", stem, "poster", "cover", "folder"}
                : new String[]{stem + "-poster", stem};
        for (String base : names)
            for (String extension : new String[]{".jpg", ".jpeg", ".png", ".webp"})
                if (images.containsKey(base + extension)) return images.get(base + extension);
        // a single bounded folder image is enough when there is one movie
        if (videos == 1 && listedImages == 1 && images.size() == 1) return images.values().iterator().next();
        return null;
    }

    // a failed artwork must let the next source try
    private boolean tryImage(String url, String title, String value, int rank) {
        // Returns false on any failure so the next source can try; only PROVIDED values may be
        // content URIs, every other value must pass web.
        try {
            Bitmap bitmap;
            if (rank == PROVIDED && value.startsWith("content://")) {
                // we can only read what the caller granted explicitly
                try (java.io.InputStream input = app.getContentResolver()
                        .openInputStream(android.net.Uri.parse(value))) {
                    bitmap = input == null ? null
                            : decode(Nfo.readLimited(input, LIMIT));
                }
            } else {
                okhttp3.HttpUrl art = web(value);
                if (art == null) return false;
                bitmap = decode(fetch(new okhttp3.Request.Builder().url(art).build(), LIMIT));
            }
            if (bitmap == null) return false;
            store(url, title, bitmap, rank);
            return true;
        } catch (Exception unavailable) {
            return false;
        }
    }

    /**
     * HttpUrl.parse returns null for anything other than an http or https URL, so this also
     * rejects other schemes.
     */
    private static okhttp3.HttpUrl web(String value) {
        okhttp3.HttpUrl art = okhttp3.HttpUrl.parse(value);
        // URLs carrying credentials are rejected
        return art == null || !art.username().isEmpty() || !art.password().isEmpty() ? null : art;
    }

    /**
     * Throws for a non-2xx status, a missing body or a declared length above limit; an unknown
     * length (-1) passes that check and is bounded only by readLimited.
     */
    private static byte[] fetch(okhttp3.Request request, int limit) throws java.io.IOException {
        try (okhttp3.Response response = http.newCall(request).execute()) {
            okhttp3.ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null || body.contentLength() > limit)
                throw new java.io.IOException();
            return Nfo.readLimited(body.byteStream(), limit);
        }
    }

    // returns null for non-images; large images are subsampled down to about 1024 px
    static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = 1;
        // Halves until the longer side is at most 1024: a 4000x3000 image goes 4000 to 2000 to
        // 1000, giving inSampleSize 4 and roughly 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Starts the frame-capture chain after playback renders, unless the caller owns the artwork.
     */
    void onRendered(String url, String title, android.view.SurfaceView surface) {
        if (!preferences.getBoolean("callerOwns:" + url, false) && surface != null) capture(url, title, surface, 0);
    }

    private void capture(String url, String title, android.view.SurfaceView surface, int attempt) {
        // Delays are 600 ms for attempt 0, then (attempt+1)*2400: 4800, 7200 and 9600 ms, so at
        // most four attempts.
        ui.postDelayed(() -> {
            // Gives up silently if the player moved to another surface or URL, stopped or
            // finished, a FRAME-or-better card exists, or the surface is no longer valid.
            if (surface != app.activeSurface || !url.equals(app.url) || app.player == null
                    || app.finished || preferences.getInt("artRank:" + url, 0) >= FRAME
                    || !surface.getHolder().getSurface().isValid()) return;
            // PixelCopy scales the surface content into this 640x360 bitmap.
            Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            try {
                android.view.PixelCopy.request(surface, frame, result -> {
                    // Only a successful, usable copy is stored, on the worker thread; a failed or
                    // dark copy schedules the next attempt until attempt 3.
                    if (result == android.view.PixelCopy.SUCCESS && usable(frame))
                        worker.execute(() -> store(url, title, frame, FRAME));
                    else if (attempt < 3) capture(url, title, surface, attempt + 1);
                }, ui);
            } catch (IllegalArgumentException unavailable) {
                // the surface could not be copied; no frame is taken
            }
        }, attempt == 0 ? 600 : (attempt + 1) * 2400L);
    }

    /**
     * Samples a 14 by 8 grid of interior points and rejects frames that are almost black or flat:
     * an all-black frame has maximum 0, a uniform grey one has spread 0.
     */
    private static boolean usable(Bitmap frame) {
        int minimum = 255, maximum = 0;
        for (int row = 1; row < 9; row++)
            for (int column = 1; column < 15; column++) {
                int color = frame.getPixel(frame.getWidth() * column / 16, frame.getHeight() * row / 10);
                // Approximate luma with weights 2:5:1 over 8, so pure white gives (510+1275+255)/8
                // = 255.
                int luma = (Color.red(color) * 2 + Color.green(color) * 5 + Color.blue(color)) / 8;
                maximum = Math.max(maximum, luma); minimum = Math.min(minimum, luma);
            }
        return maximum >= 16 && maximum - minimum >= 10;
    }

    /**
     * Renders the card and publishes it; a null source draws the title instead of an image.
     */
    private void store(String url, String title, Bitmap source, int rank) {
        // Equal rank replaces the current card; a missing file counts as no card, so any rank is
        // then accepted.
        if (preferences.getBoolean("callerOwns:" + url, false)
                || (current(url) != null && preferences.getInt("artRank:" + url, 0) > rank)) return;
        Bitmap poster = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(poster);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        canvas.drawColor(0xFF192332);
        if (source != null) {
            int width = source.getWidth(), height = source.getHeight();
            // The factor 2 makes cropWidth and cropHeight half-extents of a centred 16:9 crop:
            // 1920x1080 gives scale 0.667 and the full frame, while 1000x1500 gives scale 1.28 and
            // a 1000x562 band from y 469 to 1031.
            float scale = Math.max((float) WIDTH / width, (float) HEIGHT / height) * 2f;
            float cropWidth = WIDTH / scale, cropHeight = HEIGHT / scale;
            android.graphics.Rect crop = new android.graphics.Rect(
                    Math.max(0, Math.round(width / 2f - cropWidth)),
                    Math.max(0, Math.round(height / 2f - cropHeight)),
                    Math.min(width, Math.round(width / 2f + cropWidth)),
                    Math.min(height, Math.round(height / 2f + cropHeight)));
            canvas.drawBitmap(source, crop, new android.graphics.Rect(0, 0, WIDTH, HEIGHT), paint);
            // Near-square or portrait sources get a dark wash over that crop with the whole image
            // drawn centred at full height: 1000x1500 becomes 240 px wide, from x 200 to 440.
            if ((float) width / height < 1.1f) {
                canvas.drawColor(0xB0162230);
                float drawn = width * HEIGHT / (float) height;
                canvas.drawBitmap(source, null, new android.graphics.RectF(
                        (WIDTH - drawn) / 2f, 0, (WIDTH + drawn) / 2f, HEIGHT), paint);
            }
        } else {
            // Title text is ellipsized to 544 px, the width left by the 44 px left margin and a
            // matching right margin.
            android.text.TextPaint text = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            text.setColor(0xFFFFFFFF);
            text.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
            text.setTextSize(36);
            CharSequence shown = android.text.TextUtils.ellipsize(title, text, 544,
                    android.text.TextUtils.TruncateAt.END);
            canvas.drawText(shown.toString(), 44, 195, text);
        }
        paint.setTextSize(19);
        paint.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        float watermarkWidth = paint.measureText("Example Viewer");
        // The label's rounded box ends 30 px from the right edge and is 24 px wider than the text,
        // leaving 12 px padding each side.
        float watermarkLeft = WIDTH - 30 - watermarkWidth - 24;
        paint.setColor(0xE51A2330);
        canvas.drawRoundRect(watermarkLeft, 304, WIDTH - 30, 336, 8, 8, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawText("Example Viewer", watermarkLeft + 12, 327, paint);
        // publish only after a complete image exists, never after ownership changed
        String token = java.util.UUID.randomUUID().toString();
        // A fresh random token per card means a new file never overwrites the one currently
        // published.
        java.io.File output = WatchArtworkProvider.file(app, token);
        File directory = output.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) return;
        // A failed encode or write deletes the partial file and publishes nothing.
        try (java.io.OutputStream stream = new java.io.FileOutputStream(output)) {
            if (!poster.compress(Bitmap.CompressFormat.JPEG, 88, stream))
                throw new java.io.IOException();
        } catch (java.io.IOException encodeOrWriteFailed) {
            output.delete();
            return;
        }
        // The class lock makes the ownership check, the preference update and the old-file
        // deletion one step with respect to other holders of the same lock.
        synchronized (ContinueWatching.class) {
            // ownership can change while the bitmap is being encoded
            if (preferences.getBoolean("callerOwns:" + url, false)) { output.delete(); return; }
            // delete the previous file only once the watch entry accepted the new one
            String previous = preferences.getString("watchArt:" + url, "");
            // Token and rank are saved before the watch entry is told; the previous file is
            // deleted only when updateArt returns true and the old token is well formed.
            preferences.edit().putString("watchArt:" + url, token)
                    .putInt("artRank:" + url, rank).apply();
            if (app.watch.updateArt(url, WatchArtworkProvider.uri(app, token).toString())
                    && WatchArtworkProvider.token(previous))
                WatchArtworkProvider.file(app, previous).delete();
        }
    }
}
