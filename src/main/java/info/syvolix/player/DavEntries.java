/*
 * Turns a WebDAV PROPFIND multistatus body into a sorted list of the direct children of one
 * folder. parse() reads a capped byte buffer, refuses DTDs and drives a namespace-aware SAX parse
 * with a fresh handler. startElement and endElement keep a stack of DAV element names and collect
 * each response's href, display name and collection flag. The end of each top-level response hands
 * these to add(), which resolves the href against the parent folder and keeps only same-origin,
 * single-segment children. Results list folders first, then names in case-insensitive order.
 */
package info.syvolix.player;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class DavEntries extends DefaultHandler {
    /**
     * Keyed by the entry's ASCII URL in first-seen order; putIfAbsent keeps the first of any
     * duplicate href.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final URI parent;
    /**
     * Stack of open element local names with the innermost on top; elements outside the DAV:
     * namespace are pushed as an empty string so they never match a name test.
     */
    private final ArrayDeque<String> path = new ArrayDeque<>();
    /**
     * Text of the element being read, cleared at every start and end tag and capped at 8192
     * characters.
     */
    private final StringBuilder value = new StringBuilder();
    /**
     * href, display and responseStatus belong to the current response; propName and status belong
     * to the current propstat, whose results reach the response only when its status is a 2xx.
     */
    private String href = "", display = "", propName = "", status = "", responseStatus = "";
    private boolean isDirectory;
    private boolean propDirectory;

    static final class Entry {
        final URI url;
        final String name;
        final boolean folder;

        Entry(URI url, String name, boolean folder) {
            this.url = url;
            this.name = name;
            this.folder = folder;
        }
    }

    static boolean sameOrigin(URI connected, URI requested) {
        return connected.getHost() != null && requested.getHost() != null
                && connected.getScheme().equalsIgnoreCase(requested.getScheme())
                && connected.getHost().equalsIgnoreCase(requested.getHost()) && port(connected) == port(requested);
    }

    private static int port(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * URI.create throws IllegalArgumentException on bad syntax, and add() relies on that to skip
     * an entry.
     */
    static URI address(String value) {
        URI uri = URI.create(value.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Invalid WebDAV address");
        }
        return uri;
    }

    static URI folder(URI uri) {
        return uri.getRawPath().endsWith("/") ? uri : URI.create(uri.toASCIIString() + "/");
    }

    static List<Entry> parse(URI parent, InputStream in) throws Exception {
        byte[] data = Nfo.readLimited(in, 3 * 1024 * 1024);
        String xml = new String(data, StandardCharsets.UTF_8);
        // Drops a leading byte order mark, which would otherwise come before the XML declaration.
        if (xml.startsWith("\uFEFF")) xml = xml.substring(1);
        if (xml.contains("<!DOCTYPE")) throw new SAXException("Unsupported DTD");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is needed for startElement to receive the DAV: namespace URI.
        factory.setNamespaceAware(true);
        // The parent is put in folder form so relative hrefs resolve beneath it and its path works
        // as a prefix in add().
        DavEntries handler = new DavEntries(folder(parent));
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        List<Entry> result = new ArrayList<>(handler.entries.values());
        result.sort(Comparator.comparing((Entry item) -> !item.folder)
                .thenComparing(item -> item.name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    private DavEntries(URI parent) {
        this.parent = parent;
    }

    /**
     * Any external entity reference ends the parse.
     */
    @Override public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        throw new SAXException("Unsupported entity");
    }

    @Override public void startElement(String namespace, String name, String qualified, Attributes attributes)
            throws SAXException {
        // Nesting deeper than 32 open elements stops the parse.
        if (path.size() >= 32) throw new SAXException("Depth limit");
        if (!"DAV:".equals(namespace)) name = "";
        if (path.isEmpty() && !"multistatus".equals(name)) throw new SAXException("Expected DAV multistatus");
        // Only a response directly under multistatus starts a new entry.
        if ("response".equals(name) && path.size() == 1) {
            href = "";
            display = "";
            responseStatus = "";
            isDirectory = false;
        }
        if ("propstat".equals(name)) {
            propName = "";
            status = "";
            propDirectory = false;
        }
        // A DAV collection inside resourcetype marks the current propstat as describing a folder.
        if ("collection".equals(name) && "resourcetype".equals(path.peek())) propDirectory = true;
        path.push(name);
        value.setLength(0);
    }

    @Override public void characters(char[] text, int start, int length) {
        // Appends only up to the 8192 cap; once the buffer is full, min gives zero and further
        // text is dropped.
        value.append(text, start, Math.min(length, 8192 - value.length()));
    }

    @Override public void endElement(String namespace, String name, String qualified) {
        String closed = path.pop();
        // Null after the root element closes, so none of the parent tests below match then.
        String parentName = path.peek();
        String text = value.toString().trim();
        if ("href".equals(closed) && "response".equals(parentName)) href = text;
        if ("displayname".equals(closed) && "prop".equals(parentName)) propName = text;
        if ("status".equals(closed) && "propstat".equals(parentName)) status = text;
        if ("status".equals(closed) && "response".equals(parentName)) responseStatus = text;
        // A propstat with a failing status such as HTTP/1.1 404 Not Found contributes neither a
        // name nor the folder flag.
        if ("propstat".equals(closed) && ok(status)) {
            if (!propName.isEmpty()) display = propName;
            isDirectory |= propDirectory;
        }
        // After the pop, size 1 means only multistatus remains, so this is a top-level response;
        // at most 2000 entries are kept.
        if ("response".equals(closed) && path.size() == 1 && ok(responseStatus) && entries.size() < 2_000) add();
        value.setLength(0);
    }

    private static boolean ok(String status) {
        // An empty status counts as success; otherwise the status line needs a 2xx code, so
        // HTTP/1.1 207 Multi-Status passes and HTTP/1.1 403 Forbidden does not.
        return status.isEmpty() || status.matches("HTTP/[^ ]+ 2[0-9]{2}( .*)?");
    }

    private void add() {
        if (href.isEmpty()) return;
        try {
            // Resolution, normalization and the address checks throw IllegalArgumentException on
            // unusable input, which lands in the catch below.
            URI resolved = address(parent.resolve(href).normalize().toASCIIString());
            if (!sameOrigin(parent, resolved)) return;
            String base = parent.getPath(), path = resolved.getPath();
            // Compares decoded paths: with parent /music/ and href /music/Album%20One/, the path
            // /music/Album One/ leaves the relative name Album One.
            if (!path.startsWith(base)) return;
            String relative = path.substring(base.length());
            if (relative.endsWith("/")) relative = relative.substring(0, relative.length() - 1);
            // Rejects the parent folder itself (empty), anything nested deeper, and dot segments.
            if (relative.isEmpty() || relative.contains("/") || relative.contains("\\")
                    || relative.equals(".") || relative.equals("..")) return;
            // Folders get a trailing slash, the same form parse() gives a parent.
            if (isDirectory) resolved = folder(resolved);
            entries.putIfAbsent(resolved.toASCIIString(), new Entry(resolved,
                    display.isEmpty() ? relative : display, isDirectory));
        } catch (IllegalArgumentException ignored) {
            // Entries with unusable addresses are skipped.
        }
    }
}
