/*
 * Each API request first passes the GET and key checks, then rereads and reparses the catalogue
 * through the nested Json class, and an image request reads its file directly. summary builds the
 * fields that search results and movie details share, and details adds images whose sizes come
 * from reading each picture file.
 */
package info.syvolix.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for TMDB, not production code: its API (api.themoviedb.org) and image host
 * (image.tmdb.org), answering from a catalogue file read on every request (stubs/catalog/
 * catalogue.json: movies with ids, titles, release dates, genres, overviews, ratings, a poster,
 * logos and translations by language; the images lie beside the file).
 * API v3, with an api_key parameter or a Bearer token (without either: 401):
 * /3/search/movie (query, language, year, primary_release_year, page; a movie matches when every
 * word of the query begins a word of its title, original title or translated title; most votes
 * first, 20 a page) and /3/movie/{id} (language, append_to_response=images with logos and posters,
 * include_image_language where "null" names images without a language).
 * Images: /t/p/SIZE/FILE serves FILE of the catalogue's folder at every size, unscaled.
 * Served through StandInHttps for both host names.
 */
public final class TmdbServer implements HttpHandler {
    private static final Pattern MOVIE = Pattern.compile("/3/movie/(\\d+)");
    private static final Pattern IMAGE = Pattern.compile("/t/p/(?:w\\d+|original)/([A-Za-z0-9_-]+\\.(jpg|png|webp))");
    private final File catalogue;

    public TmdbServer(File catalogue) {
        this.catalogue = catalogue;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        if (!exchange.getRequestMethod().equals("GET")) {
            StandInHttps.answer(exchange, 405, "text/plain", new byte[0]);
        } else if (host.equalsIgnoreCase("image.tmdb.org")) {
            Matcher image = IMAGE.matcher(path);
            File file = image.matches() ? new File(catalogue.getParentFile(), image.group(1)) : null;
            if (file == null || !file.isFile()) {
                StandInHttps.answer(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", image.group(2).equals("jpg") ? "image/jpeg" : "image/" + image.group(2));
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else if (query.get("api_key") == null && !String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
            error(exchange, 401, 7, "Invalid API key: You must be granted a valid key.");
        } else if (path.equals("/3/search/movie")) {
            json(exchange, search(movies(catalogue), query));
        } else {
            Matcher id = MOVIE.matcher(path);
            Map<String, Object> movie = null;
            if (id.matches()) for (Map<String, Object> candidate : movies(catalogue))
                if (id.group(1).equals(String.valueOf(candidate.get("id")))) movie = candidate;
            if (movie == null) error(exchange, 404, 34, "The resource you requested could not be found.");
            else json(exchange, details(movie, query));
        }
    }

    private Map<String, Object> search(List<Map<String, Object>> movies, Map<String, String> query) {
        String language = query.getOrDefault("language", "en-US");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> movie : movies) {
            String year = String.valueOf(movie.get("release_date")).split("-")[0];
            if (matches(movie, query.getOrDefault("query", ""), language)
                    && year.equals(query.getOrDefault("year", year)) && year.equals(query.getOrDefault("primary_release_year", year)))
                found.add(movie);
        }
        found.sort(Comparator.comparingLong(movie -> -((Number) movie.get("vote_count")).longValue()));
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1"))), pages = Math.max(1, (found.size() + 19) / 20);
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> movie : found.subList(Math.min(found.size(), (page - 1) * 20), Math.min(found.size(), page * 20))) {
            Map<String, Object> item = summary(movie, language);
            List<Object> ids = new ArrayList<>();
            for (Object genre : (List<?>) movie.get("genres")) ids.add(((Map<?, ?>) genre).get("id"));
            item.put("genre_ids", ids);
            results.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("page", page);
        answer.put("results", results);
        answer.put("total_pages", pages);
        answer.put("total_results", found.size());
        return answer;
    }

    private Map<String, Object> details(Map<String, Object> movie, Map<String, String> query) throws IOException {
        String language = query.getOrDefault("language", "en-US");
        Map<String, Object> details = summary(movie, language);
        details.put("imdb_id", movie.get("imdb_id"));
        details.put("genres", movie.get("genres"));
        // The status is always "Released" in this stub, while TMDB reports the movie's own status,
        // such as "Planned" or "Post Production".
        details.put("status", "Released");
        if (Arrays.asList(query.getOrDefault("append_to_response", "").split(",")).contains("images")) {
            List<String> languages = Arrays.asList(query.getOrDefault("include_image_language", primary(language) + ",null").split(","));
            List<Object> logos = new ArrayList<>(), posters = new ArrayList<>();
            for (Object logo : (List<?>) movie.get("logos")) {
                Object code = ((Map<?, ?>) logo).get("language");
                if (languages.contains(String.valueOf(code))) logos.add(image((String) ((Map<?, ?>) logo).get("file"), code));
            }
            if (languages.contains("null")) posters.add(image((String) movie.get("poster"), null));
            Map<String, Object> images = new LinkedHashMap<>();
            // Backdrops always come back as an empty list here, while TMDB lists the movie's
            // backdrop images.
            images.put("backdrops", new ArrayList<>());
            images.put("logos", logos);
            images.put("posters", posters);
            details.put("images", images);
        }
        return details;
    }

    private Map<String, Object> summary(Map<String, Object> movie, String language) {
        Map<String, Object> item = new LinkedHashMap<>();
        // Only these fields are given, with adult and video always false; TMDB also sends fields
        // such as backdrop_path and popularity, and its details add runtime, budget and more.
        item.put("adult", false);
        item.put("id", movie.get("id"));
        item.put("original_language", movie.get("original_language"));
        item.put("original_title", movie.get("original_title"));
        item.put("overview", localized(movie, "overview", language));
        item.put("poster_path", "/" + movie.get("poster"));
        item.put("release_date", movie.get("release_date"));
        item.put("title", localized(movie, "title", language));
        item.put("video", false);
        item.put("vote_average", movie.get("vote_average"));
        item.put("vote_count", movie.get("vote_count"));
        return item;
    }

    /** An image entry as TMDB lists it, its size read from the file. */
    private Map<String, Object> image(String name, Object language) throws IOException {
        BufferedImage picture = ImageIO.read(new File(catalogue.getParentFile(), name));
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("aspect_ratio", (double) picture.getWidth() / picture.getHeight());
        image.put("height", picture.getHeight());
        image.put("iso_639_1", language);
        image.put("file_path", "/" + name);
        // Image votes are always zero here, while TMDB reports the votes each image received.
        image.put("vote_average", 0.0);
        image.put("vote_count", 0);
        image.put("width", picture.getWidth());
        return image;
    }

    /** The movies of a catalogue file. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> movies(File catalogue) throws IOException {
        Json reader = new Json(Files.readString(catalogue.toPath()));
        return (List<Map<String, Object>>) ((Map<String, Object>) reader.value()).get("movies");
    }

    /** Whether every word of the query begins a word of the movie's titles. */
    static boolean matches(Map<String, Object> movie, String query, String language) {
        List<String> titles = words(movie.get("title") + " " + movie.get("original_title") + " " + localized(movie, "title", language));
        List<String> asked = words(query);
        return !asked.isEmpty() && asked.stream().allMatch(word -> titles.stream().anyMatch(title -> title.startsWith(word)));
    }

    /** The movie's field in the language's translation, else as the catalogue gives it. */
    static String localized(Map<String, Object> movie, String field, String language) {
        Map<?, ?> translations = (Map<?, ?>) movie.get("translations");
        // Translations are looked up by the language part alone, so "pt-BR" and "pt-PT" get the
        // same text, while TMDB keeps regional translations apart.
        Map<?, ?> translation = translations == null ? null : (Map<?, ?>) translations.get(primary(language));
        return String.valueOf(translation != null && translation.get(field) != null ? translation.get(field) : movie.get(field));
    }

    private static String primary(String language) {
        return language.toLowerCase(Locale.ROOT).split("[-_]")[0];
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!word.isEmpty()) words.add(word);
        return words;
    }

    private static void error(HttpExchange exchange, int code, int status, String message) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", status);
        answer.put("status_message", message);
        answer.put("success", false);
        StandInHttps.answer(exchange, code, "application/json;charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, Map<String, Object> answer) throws IOException {
        StandInHttps.answer(exchange, 200, "application/json;charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** JSON text to maps, lists, strings, Long or Double numbers, booleans and null, and back. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            space();
            char next = text.charAt(at);
            if (next == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                while (!close('}')) {
                    space();
                    String key = (String) value();
                    space();
                    expect(':');
                    object.put(key, value());
                    space();
                    if (text.charAt(at) == ',') at++;
                }
                return object;
            }
            if (next == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                while (!close(']')) {
                    array.add(value());
                    space();
                    if (text.charAt(at) == ',') at++;
                }
                return array;
            }
            if (next == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char c = text.charAt(at);
                    if (c != '\\') { string.append(c); continue; }
                    c = text.charAt(++at);
                    if (c == 'u') { string.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; }
                    else string.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                }
                at++;
                return string.toString();
            }
            for (String word : new String[]{"true", "false", "null"})
                if (text.startsWith(word, at)) { at += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            Matcher number = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?").matcher(text).region(at, text.length());
            if (!number.lookingAt()) throw new IllegalArgumentException("JSON: unexpected " + next + " at " + at);
            at = number.end();
            return number.group(1) == null && number.group(2) == null ? (Object) Long.valueOf(number.group()) : Double.valueOf(number.group());
        }

        private boolean close(char end) {
            space();
            if (text.charAt(at) != end) return false;
            at++;
            return true;
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) throw new IllegalArgumentException("JSON: expected " + c + " at " + (at - 1));
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                    out.append(out.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(write(item));
                return out.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray())
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
