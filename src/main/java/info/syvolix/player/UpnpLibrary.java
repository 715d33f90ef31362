/*
 * Finds UPnP/DLNA media servers on the local network, reads their device descriptions, pages
 * through their ContentDirectory and hands chosen media URLs to the host activity to play or add
 * to its library. The static methods do the network work: discover sends an SSDP search, describe
 * locates the control URL, and browse posts a SOAP Browse and turns the DIDL result into entries.
 * Every HTTP request goes through fetch and the LAN-only resolver. The instance methods drive
 * dialogs over a stack of Location frames, and load runs each job off the UI thread, dropping
 * results whose generation is stale.
 */
package info.syvolix.player;

import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * UPnP/DLNA ContentDirectory browser. Discovery is SSDP over UDP multicast; neither LOCATION URLs
 * nor SOAP control URLs are trusted beyond safe LAN HTTP(S). All network work is cancellable by
 * dialog generation and bounded by HTTP and XML resource limits.
 */
final class UpnpLibrary {
    /**
     * describe appends a version number to this prefix, so "ContentDirectory:1" and
     * "ContentDirectory:2" match, while ":0" or ":01" are rejected by the [1-9][0-9]* suffix.
     */
    private static final String SERVICE = "urn:schemas-upnp-org:service:ContentDirectory:";
    /**
     * MX: 2 lets responders delay their reply by up to two seconds, which is why discover keeps
     * listening for 2.9 seconds; ST restricts replies to MediaServer:1 devices.
     */
    private static final String MSEARCH = "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 2\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n";
    /**
     * Sent as RequestedCount in every Browse; when a server reports no TotalMatches, a page this
     * full is taken to mean more may follow.
     */
    static final int PAGE_SIZE = 40;
    /**
     * Shared client: the dns hook makes every host name resolve only to LAN addresses, and
     * disabled redirects keep each request on the URL that http() checked; callTimeout caps the
     * whole call, body included, at 10 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .dns(UpnpLibrary::localAddresses).proxy(Proxy.NO_PROXY).followRedirects(false)
            .followSslRedirects(false).connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS).build();
    private final Main app;
    /**
     * Incremented by every load and by every cancel; a job's callbacks run only while this still
     * equals the value captured when it started, so a newer load or a cancel silently drops older
     * results.
     */
    private int generation;
    /**
     * LOCATION URLs from the last SSDP scan, listed by open under the saved roots; empty until a
     * scan succeeds.
     */
    private List<URI> discovered = Collections.emptyList();

    UpnpLibrary(Main app) { this.app = app; }
    /**
     * Work handed to load; it runs on app.io and any exception it throws is reported through
     * load's failure path.
     */
    private interface Job<T> { T run() throws Exception; }

    /**
     * base is URLBase or else the description URL, and resource URLs resolve against it; service
     * is the exact matched serviceType, reused as the Browse namespace and in SOAPACTION.
     */
    static final class Server {
        final URI description;
        final URI base;
        final URI control;
        final String name;
        final String service;

        Server(URI description, URI base, URI control, String name, String service) {
            this.description = description;
            this.base = base;
            this.control = control;
            this.name = name;
            this.service = service;
        }
    }

    /**
     * id is the DIDL object id; folder is true for a container; resources holds distinct playable
     * URLs, and browse keeps items only when at least one exists.
     */
    static final class Entry {
        final String id;
        final String title;
        final boolean folder;
        final List<Resource> resources = new ArrayList<>();

        Entry(String id, String title, boolean folder) {
            this.id = id;
            this.title = title;
            this.folder = folder;
        }
    }

    static final class Resource {
        final URI uri;
        final String mime;

        Resource(URI uri, String mime) {
            this.uri = uri;
            this.mime = mime;
        }
    }

    /**
     * next is the StartingIndex of the following page, or -1 when there is none.
     */
    static final class Page {
        final List<Entry> items;
        final int next;

        Page(List<Entry> items, int next) {
            this.items = items;
            this.next = next;
        }
    }

    // ---- URL safety ----
    static boolean lan(InetAddress address) {
        // Accepts site-local, link-local and loopback addresses, plus the IPv6 unique local range
        // fc00::/7: masking the first byte with 0xfe maps both 0xfc and 0xfd to 0xfc, so an fd12::
        // address passes.
        byte[] bytes = address.getAddress();
        return address.isSiteLocalAddress() || address.isLinkLocalAddress()
                || address.isLoopbackAddress()
                || bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
    }

    static URI http(URI uri) throws IOException {
        // A null scheme fails both equalsIgnoreCase tests, so only http or https URLs with a host
        // and no user info or fragment get through; whether the host is on the LAN is checked
        // later by localAddresses.
        if (uri == null || !"http".equalsIgnoreCase(uri.getScheme())
                && !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null)
            throw new IOException("address");
        return uri.normalize();
    }

    /**
     * Resolves every address of the host and keeps the LAN ones; throwing UnknownHostException
     * when none remain makes OkHttp fail the connection, and fetch and discover call it directly
     * as a check.
     */
    private static List<InetAddress> localAddresses(String host) throws UnknownHostException {
        List<InetAddress> local = new ArrayList<>();
        for (InetAddress address : InetAddress.getAllByName(host)) if (lan(address)) local.add(address);
        if (local.isEmpty()) throw new UnknownHostException("LAN address required");
        return local;
    }

    // ---- discovery and ContentDirectory ----
    static List<URI> discover() throws IOException {
        LinkedHashSet<URI> result = new LinkedHashSet<>();
        try (MulticastSocket socket = new MulticastSocket()) {
            // TTL 1 keeps the multicast search on the local subnet.
            socket.setTimeToLive(1);
            byte[] request = MSEARCH.getBytes(StandardCharsets.US_ASCII);
            // The target group can be overridden through the ssdp.address system property; the
            // default is the standard SSDP group on port 1900.
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250")), 1900));
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(2900);
            // Stops after 25 distinct URLs or at the deadline, whichever comes first.
            while (result.size() < 25 && System.nanoTime() < deadline) {
                // Each wait is set to the time left, never below 1 ms, because setSoTimeout(0)
                // would block forever: with 0.4 ms left, toMillis gives 0 and max raises it to 1.
                socket.setSoTimeout((int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
                // DatagramPacket truncates a reply longer than 8192 bytes to the buffer size.
                byte[] buffer = new byte[8192];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try { socket.receive(packet); } catch (SocketTimeoutException finished) { break; }
                if (!lan(packet.getAddress())) continue;
                String response = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                String[] lines = response.split("\r?\n");
                // Only replies whose status line reads like "HTTP/1.1 200 OK" are used; other
                // multicast traffic is skipped.
                if (lines.length == 0 || !lines[0].matches("(?i)HTTP/1\\.[01] 200.*")) continue;
                // The header name is matched case-insensitively, and the value is the trimmed text
                // after the nine characters of "LOCATION:".
                for (String line : lines) if (line.regionMatches(true, 0, "LOCATION:", 0, 9))
                    try {
                        URI uri = http(new URI(line.substring(9).trim()));
                        // A URL is kept only if its host resolves to the address that sent the
                        // reply; any parse or resolve failure drops only that line, and the
                        // LinkedHashSet collapses repeats while keeping arrival order.
                        if (localAddresses(uri.getHost()).contains(packet.getAddress())) result.add(uri);
                    } catch (Exception ignored) {}
            }
        }
        return new ArrayList<>(result);
    }

    private static Document fetch(Request request) throws Exception {
        // Fails early with UnknownHostException unless the host resolves to a LAN address, the
        // same rule the dns hook applies at connect time.
        localAddresses(request.url().host());
        try (Response response = HTTP.newCall(request).execute()) {
            // A non-2xx status becomes "HTTP nnn", the only error text that load shows to the
            // user.
            if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP " + response.code());
            InputStream input = response.body().byteStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1;) {
                // The limit is checked before each write, so a body of 2 MiB plus one byte fails
                // with "size".
                if (output.size() + n > 2 * 1024 * 1024) throw new IOException("size");
                output.write(buffer, 0, n);
            }
            byte[] bytes = output.toByteArray();
            // A leading FF FE or FE FF byte order mark selects UTF-16, whose decoder picks byte
            // order from that mark; everything else is decoded as UTF-8.
            Charset charset = bytes.length >= 2
                    && (((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe)
                    || ((bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff))
                    ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
            // A decoder from newDecoder reports malformed input instead of replacing it, so bad
            // bytes raise CharacterCodingException.
            return xml(charset.newDecoder().decode(ByteBuffer.wrap(bytes)).toString());
        }
    }

    static Document xml(String text) throws Exception {
        // Parses both fetched documents and the DIDL string inside Browse results; text containing
        // a DOCTYPE or a NUL character is refused before parsing.
        if (text.contains("<!DOCTYPE") || text.indexOf(0) >= 0) throw new IOException("DTD");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: getLocalName and getElementsByTagNameNS, which the rest
        // of the class relies on, do not match without it.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> { throw new SAXException("external entity"); });
        // A leading U+FEFF is stripped so a decoded UTF-8 byte order mark does not sit in front of
        // the XML declaration.
        return builder.parse(new InputSource(new StringReader(text.startsWith("\uFEFF") ? text.substring(1) : text)));
    }

    /**
     * Looks only at direct children, matches the first one by local name in any namespace, and
     * returns "" when it is absent, so callers treat missing and empty alike.
     */
    private static String text(Element parent, String local) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element && local.equals(child.getLocalName())) return child.getTextContent().trim();
        return "";
    }

    /**
     * Resolves URLBase, when present, against the description URL, then takes the first service
     * element anywhere in the document whose type matches and whose controlURL is non-empty; if
     * none matches it throws "ContentDirectory".
     */
    static Server describe(URI startUrl) throws Exception {
        URI describedUrl = http(startUrl);
        Document document = fetch(new Request.Builder().url(describedUrl.toURL()).get().build());
        String urlBase = text(document.getDocumentElement(), "URLBase");
        URI base = urlBase.isEmpty() ? describedUrl : http(describedUrl.resolve(urlBase));
        NodeList services = document.getElementsByTagNameNS("*", "service");
        for (int index = 0; index < services.getLength(); index++) {
            Element service = (Element) services.item(index);
            String type = text(service, "serviceType");
            String control = text(service, "controlURL");
            if (type.matches(SERVICE + "[1-9][0-9]*") && !control.isEmpty()) {
                URI controlUri = http(base.resolve(control));
                // The grandparent of a service element is the device holding its serviceList, so
                // its friendlyName names the server; when it is empty the host is used instead.
                String name = text((Element) service.getParentNode().getParentNode(), "friendlyName");
                return new Server(describedUrl, base, controlUri, name.isEmpty() ? describedUrl.getHost() : name, type);
            }
        }
        throw new IOException("ContentDirectory");
    }

    /**
     * Lists the direct children of a container starting at the given index.
     */
    static Page browse(Server server, String objectId, int start) throws Exception {
        return browse(server, objectId, start, false);
    }

    /**
     * With metadata true it asks for the object itself (BrowseMetadata), which openRegistered
     * uses; the result is parsed the same way.
     */
    private static Page browse(Server server, String objectId, int start, boolean metadata)
            throws Exception {
        // The object id passes through Renderer.esc before insertion; an empty SortCriteria leaves
        // ordering to the server.
        String body = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/' "
                + "s:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'><s:Body>"
                + "<u:Browse xmlns:u='" + server.service + "'>"
                + "<ObjectID>" + Renderer.esc(objectId) + "</ObjectID>"
                + "<BrowseFlag>" + (metadata ? "BrowseMetadata" : "BrowseDirectChildren")
                + "</BrowseFlag><Filter>*</Filter><StartingIndex>"
                + start + "</StartingIndex><RequestedCount>" + PAGE_SIZE
                + "</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
        Document document = fetch(new Request.Builder().url(server.control.toURL())
                .header("SOAPACTION", "\"" + server.service + "#Browse\"")
                .post(RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), body)).build());
        // The response element is looked up in the exact matched service namespace; if the server
        // answers without it, this throws "Browse".
        NodeList responses = document.getElementsByTagNameNS(server.service, "BrowseResponse");
        if (responses.getLength() == 0) throw new IOException("Browse");
        Element response = (Element) responses.item(0);
        // Result carries the DIDL-Lite document as text, so it is parsed a second time with xml.
        String result = text(response, "Result");
        List<Entry> entries = new ArrayList<>();
        int returned = 0;
        if (!result.isEmpty()) for (Node node = xml(result).getDocumentElement().getFirstChild(); node != null;
                node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            boolean folder = "container".equals(node.getLocalName());
            if (!folder && !"item".equals(node.getLocalName())) continue;
            // Every container and item is counted, including ones skipped below, so the count
            // serves as the NumberReturned fallback and reveals pages that are empty.
            returned++;
            Element element = (Element) node;
            String id = element.getAttribute("id");
            // Objects without an id are dropped, since the id is needed to browse into them or
            // register them.
            if (id.isEmpty()) continue;
            String title = text(element, "title");
            Entry entry = new Entry(id, title.isEmpty() ? id : title, folder);
            Set<URI> unique = new HashSet<>();
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element) || !"res".equals(child.getLocalName())) continue;
                // protocolInfo=protocol:network:contentFormat:additionalInfo. The final field
                // may itself contain colons, so split into a bounded four-field array.
                String[] protocol = ((Element) child).getAttribute("protocolInfo").split(":", 4);
                // Only http-get resources are considered; "http-get:*:audio/mpeg:*" splits into
                // four fields with the MIME type in the third.
                if (protocol.length != 4 || !"http-get".equalsIgnoreCase(protocol[0])) continue;
                try {
                    // Relative URLs resolve against the server base; if http() rejects the result,
                    // the exception skips only this res element.
                    URI resource = http(server.base.resolve(child.getTextContent().trim()));
                    String mime = protocol[2].toLowerCase(Locale.ROOT);
                    // Substring checks let variants through, for example
                    // application/vnd.apple.mpegurl via "mpegurl".
                    boolean playable = mime.startsWith("video/") || mime.startsWith("audio/") ||
                            mime.contains("mpegurl") || mime.equals("application/dash+xml") ||
                            mime.equals("application/ogg") || mime.equals("application/x-matroska");
                    // A generic content format falls back to the item's upnp:class.
                    if (!playable && (mime.equals("*") || mime.equals("application/octet-stream")))
                        playable = text(element, "class").matches("(?i)object\\.item\\.(audioItem|videoItem).*");
                    // The set stops the same URL from being listed twice for one item.
                    if (playable && unique.add(resource)) entry.resources.add(new Resource(resource, mime));
                } catch (Exception ignored) {}
            }
            // Containers are listed even without res elements; items appear only when they have a
            // playable resource.
            if (folder || !entry.resources.isEmpty()) entries.add(entry);
        }
        // A missing or unparsable NumberReturned falls back to the counted objects; a TotalMatches
        // of that kind becomes -1.
        int numberReturned = number(text(response, "NumberReturned"), returned);
        int total = number(text(response, "TotalMatches"), -1);
        long nextIndex = (long) start + numberReturned;
        // With start 40, NumberReturned 40 and TotalMatches 95, nextIndex is 80 < 95, so the next
        // page starts at 80. Without a positive total, a full page of 40 implies more. A page with
        // no objects stops paging whatever the server claims, and the long sum guards against int
        // overflow.
        boolean more = numberReturned > 0 && returned > 0 && nextIndex < Integer.MAX_VALUE &&
                (total > 0 ? nextIndex < total : numberReturned >= PAGE_SIZE);
        return new Page(entries, more ? (int) nextIndex : -1);
    }

    private static int number(String text, int fallback) {
        // Negative values are clamped to 0, so a TotalMatches of "-5" or "0" switches the check
        // above to the page-size rule.
        try { return Math.max(0, Integer.parseInt(text)); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Chooses one of three translations through app.l.
     */
    private String localize(String ru, String uk, String en) { return app.l(ru, uk, en); }

    /**
     * Shows a cancellable loading dialog, runs work on app.io and posts the outcome back through
     * runOnUiThread. Cancelling bumps generation and calls failure right away, so the late result
     * is ignored. Callbacks also require the activity to be alive. Only "HTTP nnn" errors add
     * detail, for example " · HTTP 500"; other messages show just the generic text.
     */
    private <T> void load(String source, Job<T> work, Consumer<T> success, Runnable failure) {
        final int current = ++generation;
        final AlertDialog dialog = new AlertDialog.Builder(app).setTitle(source)
                .setMessage(localize("Загрузка…", "Завантаження…", "Loading…"))
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> { generation++; failure.run(); })
                .create();
        dialog.setOnCancelListener(dialogInterface -> { generation++; failure.run(); });
        dialog.show();
        app.io.submit(() -> {
            try {
                final T result = work.run();
                app.runOnUiThread(() -> {
                    if (current == generation && !app.isDestroyed() && !app.isFinishing()) {
                        dialog.dismiss();
                        success.accept(result);
                    }
                });
            } catch (Exception error) {
                app.runOnUiThread(() -> {
                    if (current == generation && !app.isDestroyed() && !app.isFinishing()) {
                        dialog.dismiss();
                        String detail = error instanceof IOException &&
                                String.valueOf(error.getMessage()).matches("HTTP [0-9]{3}")
                                ? " · " + error.getMessage() : "";
                        app.say(localize("Медиасервер не ответил", "Медіасервер не відповів", "Media server unavailable") + detail);
                        failure.run();
                    }
                });
            }
        });
    }

    // ---- user interface and navigation ----
    Set<String> roots() {
        // The saved set plus the single upnp.desc key, so a server stored under that one key alone
        // still appears.
        Set<String> roots = app.entries("upnp.roots");
        String legacy = app.db.getString("upnp.desc", "");
        if (!legacy.isEmpty()) roots.add(legacy);
        return roots;
    }

    String name(String description) {
        // Prefers the per-root name; failing that, uses the single upnp.name key when this
        // description is the one in upnp.desc; otherwise shows the description URL itself.
        return app.db.getString("upnp.name:" + description,
                app.db.getString("upnp.desc", "").equals(description)
                        ? app.db.getString("upnp.name", description) : description);
    }

    void open() {
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        // The TreeSet lists saved roots in the string order of their URLs, ahead of the fixed
        // discovery and manual-entry rows.
        for (String root : new TreeSet<>(roots())) {
            labels.add(name(root)); actions.add(() -> openRoot(root)); }
        labels.add(localize("Найти в локальной сети", "Знайти у локальній мережі", "Discover on LAN"));
        // Both a finished scan and a cancelled or failed one reopen this menu; a finished scan
        // first replaces the discovered list.
        actions.add(() -> load("SSDP", UpnpLibrary::discover, servers -> {
            discovered = servers; if (servers.isEmpty()) app.say(localize("Серверы не найдены", "Сервери не знайдені", "No servers found")); open();
        }, this::open));
        labels.add(localize("Ввести URL описания устройства", "Ввести URL опису пристрою", "Enter device description URL"));
        // The manual URL is checked by describe inside openRoot, like any other root.
        actions.add(() -> app.input("UPnP · " + app.getString(R.string.device_description_url), "http://", this::openRoot));
        for (URI server : discovered)
            if (!roots().contains(server.toASCIIString())) {
                // Discovered servers that are not yet saved are labelled host:port, using 443 or
                // 80 when the URL gives no port.
                final int port = server.getPort() > 0 ? server.getPort() : server.getScheme().equalsIgnoreCase("https") ? 443 : 80;
                labels.add(server.getHost() + ":" + port);
                actions.add(() -> openRoot(server.toASCIIString())); }
        new AlertDialog.Builder(app).setTitle("UPnP / DLNA")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Browse position within one ContentDirectory container. */
    private static final class Location {
        final String id;
        final String title;
        int start;
        int selected;
        final ArrayDeque<Integer> previous = new ArrayDeque<>();

        Location(String id, String title) { this.id = id; this.title = title; }
    }

    void openRoot(String description) {
        // A failed or cancelled describe returns to the server menu.
        load("UPnP", () -> describe(new URI(description)), server -> {
            // A successfully described server becomes a remembered root.
            String root = server.description.toASCIIString();
            Set<String> saved = roots(); saved.add(root);
            app.db.edit().putString("upnp.desc", root)
                    .putString("upnp.name", server.name)
                    .putString("upnp.name:" + root, server.name)
                    .putStringSet("upnp.roots", saved).apply();
            ArrayDeque<Location> path = new ArrayDeque<>();
            // "0" is the ContentDirectory root object id; a remembered folder is pushed above it
            // so Back from that folder lands on the root.
            path.push(new Location("0", server.name));
            // Reopen the remembered folder on top of the server root.
            String folder = app.db.getString("upnp.folders:" + root, "");
            if (!folder.isEmpty())
                path.push(new Location(folder, app.db.getString("upnp.folderTitle:" + root, server.name)));
            folder(server, path);
        }, this::open);
    }

    /**
     * Also serves as the failure path of folder, so a browse that fails or is cancelled goes up
     * one level; popping the last frame returns to the server menu.
     */
    private void back(Server server, ArrayDeque<Location> path) {
        path.pop();
        if (path.isEmpty()) open();
        else folder(server, path);
    }

    private void folder(Server server, ArrayDeque<Location> path) {
        Location location = path.element();
        // Browses the top frame from its current start and shows the resulting page.
        load(location.title, () -> browse(server, location.id, location.start), page -> show(server, path, page),
                () -> back(server, path));
    }

    private void show(Server server, ArrayDeque<Location> path, Page page) {
        Location location = path.element();
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        for (Entry entry : page.items) {
            labels.add((entry.folder ? "▸ " : "▷ ") + entry.title);
            actions.add(() -> {
                if (entry.folder) {
                    // Remember a folder-like container chosen at the server root.
                    if ("0".equals(location.id) && (entry.title.toLowerCase(Locale.ROOT).contains("folder") ||
                            entry.title.toLowerCase(Locale.ROOT).contains("папк") ||
                            entry.title.toLowerCase(Locale.ROOT).contains("тек")))
                        app.db.edit().putString("upnp.folders:" + server.description, entry.id)
                                .putString("upnp.folderTitle:" + server.description, entry.title).apply();
                    path.push(new Location(entry.id, entry.title)); folder(server, path);
                } else this.resource(server, path, page, entry); });
        }
        // Paging through the container via ContentDirectory StartingIndex.
        if (!location.previous.isEmpty()) {
            labels.add(localize("Предыдущая страница", "Попередня сторінка", "Previous page"));
            // Restores the start saved by Next, so the pushes and pops stay paired.
            actions.add(() -> { location.start = location.previous.pop(); folder(server, path); });
        }
        if (page.next >= 0) {
            labels.add(localize("Следующая страница", "Наступна сторінка", "Next page"));
            actions.add(() -> { location.previous.push(location.start); location.start = page.next; folder(server, path); });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(app).setTitle(location.title);
        if (labels.isEmpty())
            builder.setMessage(localize("Нет доступных медиафайлов", "Немає доступних медіафайлів", "No playable media here"));
        else builder.setItems(labels.toArray(new String[0]), (d, i) -> { location.selected = i; actions.get(i).run(); });
        AlertDialog dialog = builder.setNegativeButton(localize("Назад", "Назад", "Back"),
                (dialogInterface, which) -> back(server, path)).setOnCancelListener(dialogInterface -> back(server, path)).show();
        // Scrolls back to the row last tapped in this container.
        if (dialog.getListView() != null) dialog.getListView().setSelection(location.selected);
    }

    private void resource(Server server, ArrayDeque<Location> path, Page page, Entry entry) {
        // With a single resource the chooser is skipped; cancelling the chooser redraws the same
        // page without fetching it again.
        if (entry.resources.size() == 1) { actions(server, path, page, entry, entry.resources.get(0)); return; }
        String[] labels = new String[entry.resources.size()];
        for (int i = 0; i < labels.length; i++) { Resource r = entry.resources.get(i); labels[i] = (i + 1) + " · " + r.mime + " · " + r.uri.getHost(); }
        new AlertDialog.Builder(app).setTitle(entry.title).setItems(labels, (dialog, which) -> actions(server, path, page, entry, entry.resources.get(which)))
                .setOnCancelListener(dialogInterface -> show(server, path, page)).show();
    }

    /** Re-resolves a registered UPnP item's URL and plays it; returns false if the URL is not registered. */
    boolean openRegistered(String key, String title) {
        // Keys written by actions: the object id and the server description stored under the media
        // URL.
        final String object = app.db.getString("upnp.item:" + key, "");
        final String serverDescription = app.db.getString("upnp.server:" + key, "");
        if (serverDescription.isEmpty() || object.isEmpty()) return false;
        // Describes the server again, fetches the object's own metadata, keeps the registered URL
        // while it is still offered, otherwise takes the first resource; any failure or a missing
        // object falls back to the old key.
        load(title, () -> {
            try {
                Server server = describe(URI.create(serverDescription));
                for (Entry fresh : browse(server, object, 0, true).items)
                    if (object.equals(fresh.id) && !fresh.resources.isEmpty()) {
                        for (Resource resource : fresh.resources) if (resource.uri.toASCIIString().equals(key)) return key;
                        return fresh.resources.get(0).uri.toASCIIString();
                    }
            } catch (Exception ignored) {}
            return key;
        }, resolved -> {
            // Register the fresh URL for the same object.
            if (!resolved.equals(key)) app.db.edit()
                    .putString("upnp.item:" + resolved, object)
                    .putString("upnp.server:" + resolved, serverDescription).apply();
            // Carry over the saved position of the old URL.
            if (!resolved.equals(key) && app.initialPosition < 0)
                app.initialPosition = app.db.getLong("pos:" + key, 0);
            // Headers and subtitle are cleared before playing, as actions also does.
            app.headers.clear(); app.subtitle = ""; app.play(resolved, title);
        }, () -> {});
        return true;
    }

    /**
     * Both choices register the URL first, so openRegistered can re-resolve it later; Play sets
     * afterVideo to redraw this page when playback ends.
     */
    private void actions(Server server, ArrayDeque<Location> path, Page page, Entry entry, Resource resource) {
        String value = resource.uri.toASCIIString();
        String[] labels = { localize("Воспроизвести", "Відтворити", "Play"), localize("Добавить в медиатеку", "Додати до медіатеки", "Add to library") };
        new AlertDialog.Builder(app).setTitle(entry.title).setItems(labels, (dialog, which) -> {
            // Register the object so its URL can be re-resolved later.
            app.db.edit()
                    .putString("upnp.item:" + value, entry.id)
                    .putString("upnp.server:" + value, server.description.toASCIIString())
                    .apply();
            if (which == 0) { app.afterVideo = () -> show(server, path, page); app.headers.clear(); app.subtitle = ""; app.play(value, entry.title); }
            else { app.add("lib", value, entry.title); app.say(localize("Добавлено", "Додано", "Added")); show(server, path, page); }
        }).setOnCancelListener(dialogInterface -> show(server, path, page)).show();
    }
}
