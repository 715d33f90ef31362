/*
 * Converts the report to UTF-8 once and tags it with a random id, then posts it as plain text. It
 * returns that id only when the server echoes it back in a small JSON receipt. Size is checked
 * before any network call. Statuses 500 and 502–504 and other I/O failures get one more attempt;
 * any other status, a TLS failure or a bad receipt ends the call at once.
 */
package info.syvolix.player;

import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// Bounded, no-redirect transport for a single report request, retried once on transient failures.
final class ReportUpload {
  static final int MAX_BYTES = 256 * 1024;
  private static final String ENDPOINT = "https://reports.example/player/report.php";
  private static final int MAX_RECEIPT = 4096;
  /**
   * Redirects and OkHttp's own connection retries are off, so the loop in send is the only retry,
   * and callTimeout caps each attempt at 20 seconds.
   */
  static final OkHttpClient CLIENT = new OkHttpClient.Builder()
      .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
      .connectTimeout(8, TimeUnit.SECONDS).writeTimeout(12, TimeUnit.SECONDS)
      .readTimeout(12, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build();

  private final String id = UUID.randomUUID().toString();
  private final byte[] bytes;

  ReportUpload(String body) { bytes = body.getBytes(StandardCharsets.UTF_8); }
  /**
   * An empty report is refused, as is one larger than 262144 bytes.
   */
  boolean fits() { return bytes.length > 0 && bytes.length <= MAX_BYTES; }

  // Blocking: call only from a background thread.
  String send(Call.Factory client) throws IOException {
    if (!fits()) throw new ProtocolException("Report size");
    Request request = new Request.Builder().url(ENDPOINT)
        .header("X-Report-Id", id).header("Accept", "application/json")
        .post(RequestBody.create(bytes, MediaType.get("text/plain; charset=utf-8"))).build();
    // ProtocolException and SSLException are subclasses of IOException, so they must be caught
    // first to skip the retry; the same request and id go out on both attempts.
    for (int attempt = 1;; attempt++) {
      try (Response response = client.newCall(request).execute()) {
        int code = response.code();
        if (code == 200 || code == 201) return receipt(response);
        if (code == 500 || code == 502 || code == 503 || code == 504)
          throw new IOException("HTTP " + code);
        throw new ProtocolException("HTTP " + code);
      } catch (ProtocolException | SSLException e) { throw e; }
      catch (IOException e) {
        if (attempt == 2 || Thread.currentThread().isInterrupted()) throw e;
      }
    }
  }

  private String receipt(Response response) throws IOException {
    if (response.body() == null) throw new ProtocolException("Missing receipt");
    // Peeking one byte past the limit shows that a receipt is oversized without reading the rest.
    byte[] data = response.peekBody(MAX_RECEIPT + 1L).bytes();
    if (data.length > MAX_RECEIPT) throw new ProtocolException("Receipt too large");
    try {
      JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
      // A missing "id" makes get throw JSONException, so it falls through to the same error as a
      // mismatched id.
      if (id.equals(json.get("id"))) return id;
    } catch (JSONException ignored) {
    }
    throw new ProtocolException("Invalid receipt");
  }
}
