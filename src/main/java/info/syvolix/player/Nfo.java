/*
 * Parses an XML movie or episode sidecar into plain fields. read caps the input at 512 KiB, picks
 * UTF-8 or UTF-16 from the first two bytes, refuses any DOCTYPE, and runs a SAX parse with the
 * instance as handler. The element callbacks keep a stack of open names and a text buffer. On each
 * close they store values found directly under the root, plus set names and values nested under
 * ratings.
 */
package info.syvolix.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class Nfo extends DefaultHandler {
  String title = "";
  String year = "";
  String plot  = "";
  String rating = "";
  String series = "";
  String collection = "";
  String season = "";
  String episode = "";
  final LinkedHashSet<String> genres = new LinkedHashSet<>();
  private final ArrayDeque<String> path = new ArrayDeque<>();
  private final StringBuilder value = new StringBuilder();
  /**
   * Set by the latest <rating> inside <ratings>. When true, that rating's <value> replaces any
   * rating already stored.
   */
  private boolean defaultRating;

  /**
   * Reaching the limit exactly is allowed; one byte over throws. MovieCatalog.bytes uses this too.
   */
  static byte[] readLimited(InputStream source, int limit)
      throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int read; (read = source.read(buffer)) != -1; ) {
      if (output.size() + read > limit)
        throw new IOException("Sidecar exceeds size limit");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  static Nfo read(InputStream source) throws Exception {
    byte[] raw = readLimited(source, 524288);
    Charset charset = StandardCharsets.UTF_8;
    // Byte order mark or a leading '<' next to a zero byte reveals UTF-16.
    if (raw.length >= 2 && ((raw[0] & 255) == 255 && (raw[1] & 255) == 254
        || raw[0] == '<' && raw[1] == 0)) charset = StandardCharsets.UTF_16LE;
    if (raw.length >= 2 && ((raw[0] & 255) == 254 && (raw[1] & 255) == 255
        || raw[0] == 0 && raw[1] == '<')) charset = StandardCharsets.UTF_16BE;
    String text = new String(raw, charset);
    // A BOM decodes to U+FEFF under any of the three charsets and is dropped before parsing.
    if (text.startsWith("\uFEFF")) text = text.substring(1);
    // The test is a plain substring check, so the text is rejected wherever "<!DOCTYPE" appears.
    if (text.contains("<!DOCTYPE")) throw new SAXException("DTD is unsupported");
    Nfo nfo = new Nfo();
    SAXParserFactory factory = SAXParserFactory.newInstance();
    SAXParser parser = factory.newSAXParser();
    parser.parse(new InputSource(new StringReader(text)), nfo);
    return nfo;
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId)
      throws SAXException {
    throw new SAXException("External entity is unsupported");
  }

  @Override
  public void startElement(String uri, String name, String qName,
      Attributes attributes) throws SAXException {
    if (path.isEmpty()
        && !qName.equals("movie") && !qName.equals("episodedetails"))
      throw new SAXException("Unsupported root");
    if (path.size() >= 32) throw new SAXException("Sidecar is too deeply nested");
    // path.peek() is the parent element here, because the current name is pushed only afterward.
    if (qName.equals("rating") && "ratings".equals(path.peek()))
      defaultRating = "true".equalsIgnoreCase(attributes.getValue("default"));
    path.push(qName);
    value.setLength(0);
  }

  @Override
  public void characters(char[] text, int start, int length) {
    // Text is capped at 8192 characters per element; anything beyond is dropped.
    value.append(text, start, Math.min(length, 8192 - value.length()));
  }

  @Override
  public void endElement(String uri, String name, String qName) {
    String text = value.toString().trim();
    path.pop();
    // After the pop, size 1 means the element sat directly under the root. Later title, year,
    // plot, season and episode values win. set and rating keep the first value. premiered fills
    // year only while it is empty, and a later <year> still overrides it. Duplicate genres
    // collapse, up to 50.
    if (path.size() == 1 && !text.isEmpty()) switch (qName) {
      case "title" -> title = text;
      case "showtitle" -> series = text;
      case "set" -> {
        if (collection.isEmpty()) collection = text;
      }
      case "season" -> season = text;
      case "episode" -> episode = text;
      case "premiered" -> {
        if (year.isEmpty() && text.matches("[0-9]{4}-.*"))
          year = text.substring(0, 4);
      }
      case "year" -> year = text;
      case "plot" -> plot  = text;
      case "rating" -> {
        if (rating.isEmpty()) rating = text;
      }
      case "genre" -> {
        if (genres.size() < 50) genres.add(text);
      }
    } else if (qName.equals("name") && path.size() == 2
        && "set".equals(path.peek()) && collection.isEmpty()) collection = text;
    else if (qName.equals("value") && path.size() == 3
        && "rating".equals(path.peek())
        && (defaultRating || rating.isEmpty())) rating = text;
    // Clearing here stops a child's text from leaking into its parent's value.
    value.setLength(0);
  }
}
