/*
 * Matches a media file name to a single movie and builds catalog metadata for it. query turns the
 * name into a CatalogPoster.Movie or rejects it. lookup either hands off to
 * CatalogPoster.lookupDetails when no token is set, or searches the TMDB API, keeps one exact
 * title-and-year hit through exact, and fetches that movie's details into a flat JSON object.
 * metadata layers such objects onto a library row. All traffic uses one shared client with
 * redirects off and passes the size check in bytes; image follows redirects itself and re-checks
 * each hop with publicPoster.
 */
package info.syvolix.player;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class MovieCatalog {
  private static final String API = "https://api.themoviedb.org/3/";
  /**
   * Rejects codec or HDR test clips, camera-style names such as a prefix plus five or more digits
   * or eight digits, separator, six digits, and episode markers like ".s01e02".
   */
  private static final Pattern NON_MOVIE = Pattern.compile(
      "\\b(?:hdr10|dolby vision|hevc|h[.]?26[45])\\b.*(?:sample|profile|test|fps)|"
          + "^\\d{3} .*(?:hdr|dolby|hevc|fps|mbps)|"
          + "^(?:img|vid|pxl|dsc)[-_ ]?\\d{5,}|^\\d{8}[-_]\\d{6}|"
          + "[. _-]s\\d{1,2}e\\d{1,3}(?:[^a-z0-9]|$)",
      Pattern.CASE_INSENSITIVE);
  /**
   * Example: "HEVC_4K60_HDR10_Some-Title_transcoded" captures "Some-Title", and query turns it
   * into "Some Title".
   */
  private static final Pattern CODEC_SAMPLE = Pattern.compile(
      "^(?:VP9|AV1|HEVC|AVC|H264|H265)[-_. ]+"
          + "(?:4K(?:60)?|8K|1080p|2160p)[-_. ]+"
          + "(?:[0-9]{2,6}[-_. ]+)?(?:SDR|HDR10?)[-_. ]+"
          + "(.+?)(?:[-_. ]+transcoded)?$",
      Pattern.CASE_INSENSITIVE);
  /**
   * Example: "012 Some Title HSBS 3D" captures "Some Title".
   */
  private static final Pattern STEREO_SAMPLE = Pattern.compile(
      "^(?:[0-9]{3} )?(.+?)\\s+(?:HSBS|HOU|SBS|TAB)\\s+3D(?:\\s+subtitles)?$",
      Pattern.CASE_INSENSITIVE);
  /**
   * Automatic redirects are off, so image can vet every hop. The seven-second timeout covers the
   * whole call, body included.
   */
  private static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .callTimeout(7, TimeUnit.SECONDS)
      .followRedirects(false).followSslRedirects(false).build();

  static CatalogPoster.Movie query(String name) {
    if (name == null || name.length() > 350) return null;
    // Only the two sample patterns see the name without its extension. The NON_MOVIE check and the
    // final parse use the original name.
    String stripped = name.replaceFirst("(?i)\\.(mp4|mkv|webm|mov|avi)$", "");
    Matcher sample = CODEC_SAMPLE.matcher(stripped);
    if (sample.matches())
      return CatalogPoster.parse(sample.group(1).replace('-', ' '));
    sample = STEREO_SAMPLE.matcher(stripped);
    if (sample.matches()) return CatalogPoster.parse(sample.group(1));
    return NON_MOVIE.matcher(name).find() ? null
        : CatalogPoster.parse(name);
  }

  /**
   * Compares canonical forms against both title and original_title. When the movie has a year, the
   * release date must start with that year and a dash, e.g. "2010-". Repeated entries with the
   * same id still count as one match. The method returns null when nothing matches or when two ids
   * match.
   */
  static JSONObject exact(CatalogPoster.Movie movie, JSONArray results) {
    String target = CatalogPoster.canonical(movie.name);
    int match = 0;
    JSONObject found = null;
    for (int i = 0; results != null && i < results.length(); i++) {
      JSONObject item = results.optJSONObject(i);
      if (item == null || item.optInt("id") <= 0) continue;
      String title = CatalogPoster.canonical(item.optString("title"));
      String original = CatalogPoster.canonical(item.optString("original_title"));
      String date = item.optString("release_date");
      if ((!target.equals(title) && !target.equals(original))
          || (!movie.year.isEmpty() && !date.startsWith(movie.year + "-")))
        continue;
      // Two different matching movies make the result ambiguous.
      if (++match > 1 && found.optInt("id") != item.optInt("id")) return null;
      found = item;
    }
    return found;
  }

  /**
   * Accepts only a single-segment jpg, png or webp path made of letters, digits, '_' and '-', and
   * prefixes it with the w342 image base. Any other path yields an empty string, never null.
   */
  static String poster(String path) {
    return path.matches("/[a-zA-Z0-9_-]+\\.(?:jpg|png|webp)")
        ? "https://image.tmdb.org/t/p/w342" + path : "";
  }

  /**
   * Order decides precedence. Row fields come first; non-empty strings and non-empty arrays from
   * data overwrite them, while other value types and empty values are skipped; every enrichment
   * entry, empty or not, overwrites both.
   */
  static JSONObject metadata(JSONObject row, JSONObject data,
      JSONObject enrichment) throws Exception {
    JSONObject merged = LibraryArchive.fields(row);
    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = data.get(key);
      if (value instanceof String && !((String) value).isEmpty()
          || value instanceof JSONArray && ((JSONArray) value).length() > 0)
        merged.put(key, value);
    }
    for (Iterator<String> keys = enrichment.keys(); keys.hasNext();) {
      String key = keys.next();
      merged.put(key, enrichment.get(key));
    }
    return merged;
  }

  static boolean publicPoster(String url) {
    // validImage runs first, so URI.create only sees URLs that pass it. The host must be one of
    // the four listed, compared without regard to case.
    if (!CatalogPoster.validImage(url)) return false;
    String host = URI.create(url).getHost();
    return "image.tmdb.org".equalsIgnoreCase(host)
        || "images.metahub.space".equalsIgnoreCase(host)
        || "live.metahub.space".equalsIgnoreCase(host)
        || "m.media-amazon.com".equalsIgnoreCase(host);
  }

  static JSONObject infinitusData(String title, String year, String kind,
      String rating) throws Exception {
    // Example: "2010 • 2h • Drama, Crime — A plot" gives genres ["Drama", "Crime"] and plot "A
    // plot". Genres are filled only when there are exactly three tags; with no " — " the plot is
    // empty.
    String[] parts = kind.split(" — ", 2), tags = parts[0].split(" • ", 3);
    JSONArray genres = new JSONArray();
    if (tags.length == 3)
      for (String genre : tags[2].split(",")) if (!genre.trim().isEmpty())
        genres.put(genre.trim());
    JSONObject data = new JSONObject().put("title", title)
        .put("year", year).put("genre", genres)
        .put("plot", parts.length == 2 ? parts[1] : "");
    try {
      // Five-star rating scaled to ten points.
      double stars = Double.parseDouble(rating);
      // Only values in (0, 5] are kept, e.g. 4.5 becomes "9.0". Non-numeric ratings leave the
      // rating out.
      if (stars > 0 && stars <= 5)
        data.put("rating", String.format(Locale.ROOT, "%.1f", stars * 2));
    } catch (NumberFormatException unsupported) {}
    return data;
  }

  static JSONObject lookup(Context context,
      CatalogPoster.Movie movie, String language, String token)
      throws Exception {
    if (token.isEmpty())
      return CatalogPoster.lookupDetails(context, movie);
    // Adding primary_release_year narrows the search only when the year is known.
    HttpUrl.Builder search = HttpUrl.get(API + "search/movie")
        .newBuilder()
        .addQueryParameter("query", movie.name)
        .addQueryParameter("language", language);
    if (!movie.year.isEmpty())
      search.addQueryParameter("primary_release_year", movie.year);
    JSONObject response = json(search, token);
    // A result set with more than one page is treated as too broad to choose from.
    if (response.optInt("total_pages") > 1) return null;
    JSONObject item = exact(movie, response.optJSONArray("results"));
    if (item == null) return null;
    JSONObject details = json(HttpUrl.get(API + "movie/" + item.getInt("id"))
        .newBuilder().addQueryParameter("language", language)
        .addQueryParameter("append_to_response", "images")
        .addQueryParameter("include_image_language",
            language.split("[-_]", 2)[0] + ",null,en"), token);
    JSONArray genres = new JSONArray();
    JSONArray values = details.optJSONArray("genres");
    for (int i = 0; values != null && i < values.length(); i++) {
      JSONObject genre = values.optJSONObject(i);
      if (genre != null && !genre.optString("name").isEmpty())
        genres.put(genre.optString("name"));
    }
    String date = details.optString("release_date");
    // The details must describe the same id that the search chose.
    if (details.optInt("id") != item.getInt("id")) return null;
    JSONObject out = new JSONObject()
        .put("title", details.getString("title"))
        .put("tmdb_id", details.getInt("id"))
        .put("tmdb_type", "movie")
        .put("catalog_source", "tmdb")
        .put("title_logo", TmdbTitleLogo.select(details.optJSONObject("images"), language))
        .put("year", date.length() >= 4 ? date.substring(0, 4) : "")
        .put("plot", details.optString("overview")).put("genre", genres)
        .put("art", poster(details.optString("poster_path")));
    // A vote average with no votes is left out rather than stored as "0.0".
    if (details.optInt("vote_count") > 0)
      out.put("rating", String.format(Locale.ROOT, "%.1f",
          details.optDouble("vote_average")));
    return out;
  }

  /**
   * Accepts a 32-digit hex API key or a JWT-shaped value of three dot-separated segments. json
   * tells the two apart with the same hex test.
   */
  static boolean validToken(String value) {
    return value.matches("[a-fA-F0-9]{32}")
        || value.matches("[a-zA-Z0-9_-]+\\.[a-zA-Z0-9_-]+\\.[a-zA-Z0-9_-]+");
  }

  private static JSONObject json(HttpUrl.Builder url, String token)
      throws Exception {
    Request.Builder request = new Request.Builder();
    // A 32-digit hex token is an API key, anything else a bearer token.
    if (token.matches("[a-fA-F0-9]{32}")) url.addQueryParameter("api_key", token);
    else request.header("Authorization", "Bearer " + token);
    // The body is capped at 512 KiB and decoded as UTF-8 before JSON parsing.
    return new JSONObject(new String(fetch(request.url(url.build()).build(),
        524288), StandardCharsets.UTF_8));
  }

  /**
   * At most four requests are made, so a fourth redirect ends in an exception. Each final body is
   * capped at 4 MiB.
   */
  static byte[] image(String url) throws IOException {
    // Redirects are followed by hand so every hop is checked against the allowed hosts.
    for (int hop = 0; hop < 4; hop++) {
      if (!publicPoster(url)) throw new IOException("Unsupported poster");
      Request request = new Request.Builder().url(url).build();
      try (Response response = HTTP.newCall(request).execute()) {
        if (!response.isRedirect()) return bytes(response, 4194304);
        String value = response.header("Location");
        // A relative Location is resolved against the current URL; an unparseable one makes
        // resolve return null.
        HttpUrl next = value == null ? null : request.url().resolve(value);
        if (next == null) throw new IOException("Invalid poster redirect");
        url = next.toString();
      }
    }
    throw new IOException("Too many poster redirects");
  }

  /**
   * try-with-resources closes the response once its bytes are read.
   */
  private static byte[] fetch(Request request, int limit) throws IOException {
    try (Response response = HTTP.newCall(request).execute()) {
      return bytes(response, limit);
    }
  }

  /**
   * Rejects non-2xx codes, a missing body and a declared length over the limit. An unknown length
   * is -1 and passes here; readLimited then enforces the limit while streaming.
   */
  private static byte[] bytes(Response response, int limit) throws IOException {
    if (!response.isSuccessful() || response.body() == null
        || response.body().contentLength() > limit)
      throw new IOException("Catalogue HTTP " + response.code());
    return Nfo.readLimited(response.body().byteStream(), limit);
  }
}
