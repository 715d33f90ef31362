package info.syvolix.player;

import java.util.Map;

// Guardrails for caller-supplied request headers. This is not a full RFC parser: it rejects
// control characters in values, invalid names, and headers the player owns (Host, byte ranges
// and connection framing).
final class RequestHeaders {
  /**
   * Returns the first non-empty User-Agent in any letter case, otherwise the default.
   */
  static String userAgent(Map<String,String> headers) {
    for (Map.Entry<String,String> e : headers.entrySet())
      if (e.getKey().equalsIgnoreCase("User-Agent") && !e.getValue().isEmpty()) return e.getValue();
    return "Sample Player";
  }

  static void pairs(Map<String,String> headers, String[] values) {
    // The array holds name/value pairs. More than 128 elements drops the whole array, and an
    // unpaired last element is ignored.
    if (values == null || values.length > 128) return;
    for (int i = 0; i + 1 < values.length; i += 2) put(headers, values[i], values[i + 1]);
  }

  static void put(Map<String,String> headers, String name, String value) {
    if (name == null || value == null || name.length() > 128 || value.length() > 8192) return;
    if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) return;
    // CR, LF and NUL are refused so a value cannot start another header line.
    if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\0') >= 0) return;
    if (name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Range")
        || name.equalsIgnoreCase("Content-Length")
        || name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Transfer-Encoding")) return;
    // Names compare case-insensitively. A later value replaces an earlier one and keeps the new
    // spelling.
    headers.keySet().removeIf(k -> k.equalsIgnoreCase(name));
    headers.put(name, value);
  }
}
