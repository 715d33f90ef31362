package info.syvolix.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a DLNA media renderer (a TV), not production code. Over plain http on 127.0.0.1
 * (a spare port) it serves its device description, /description.xml: a MediaRenderer:1 with an
 * AVTransport:1 service whose control URL, /AVTransport/control, takes the SOAP actions
 * SetAVTransportURI and Play (InstanceID 0), records them and answers 200; Play before any URI,
 * or another action, gets a UPnP error. fail(status) makes it answer every action with that
 * status and a UPnP error 501 until fail(0). It never fetches the media URL.
 * Given a UDP address (ssdp.address:1900, where the app sends its searches), it answers each
 * M-SEARCH received there for MediaRenderer:1, upnp:rootdevice or ssdp:all with its LOCATION,
 * from that address.
 *
 * Standalone, for the start (with -Dssdp.address=127.0.0.1):
 * java -cp target/test-classes info.syvolix.player.DlnaRenderer [1900]
 * prints the description URL and each action it takes.
 */
public final class DlnaRenderer implements AutoCloseable {
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String UDN = "uuid:5f0e2c4a-0d1b-4e57-9a1f-6c2b7d3e9a10";
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final DatagramSocket ssdp;
    private final List<String> actions = new ArrayList<>();
    private String transportUri;
    private int failure;

    /** SSDP: the UDP address to answer M-SEARCH on (port 0: a spare one), or null for none. */
    public DlnaRenderer(InetSocketAddress ssdp) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                answer(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        this.ssdp = ssdp == null ? null : bind(ssdp);
        if (this.ssdp != null) threads.execute(this::answerSearches);
    }

    /** Waits up to 15 s for the SSDP port, which another run on this machine may hold for a while. */
    private static DatagramSocket bind(InetSocketAddress address) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return new DatagramSocket(address);
            } catch (BindException busy) {
                if (attempt == 30) throw busy;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw busy;
                }
            }
        }
    }

    public String description() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/description.xml";
    }

    /** The address M-SEARCH is answered on, or null. */
    public InetSocketAddress ssdpAddress() {
        return ssdp == null ? null : (InetSocketAddress) ssdp.getLocalSocketAddress();
    }

    /** The actions taken so far: "SetAVTransportURI URI", "Play". */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    /** Answers every action with STATUS from now on; 0: answers them again. */
    public synchronized void fail(int status) {
        failure = status;
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/description.xml") && exchange.getRequestMethod().equals("GET")) {
            answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<device><deviceType>" + MEDIA_RENDERER + "</deviceType><friendlyName>Stand-in TV</friendlyName>"
                    + "<manufacturer>stubs</manufacturer><modelName>DlnaRenderer</modelName><UDN>" + UDN + "</UDN>"
                    + "<serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                    + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                    + "<controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL>"
                    + "</service></serviceList></device></root>");
        } else if (path.equals("/AVTransport/control") && exchange.getRequestMethod().equals("POST")) {
            control(exchange);
        } else {
            // Only the description is served: the SCPD and event URLs that it lists answer 404,
            // whereas a UPnP device must serve its service description and accept SUBSCRIBE on its
            // event URL.
            answer(exchange, 404, "");
        }
    }

    private void control(HttpExchange exchange) throws Exception {
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readNBytes(64 * 1024);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        NodeList calls = envelope.getElementsByTagNameNS(AV_TRANSPORT, action);
        if (!soapAction.startsWith(AV_TRANSPORT + "#") || calls.getLength() != 1
                || !"0".equals(text((Element) calls.item(0), "InstanceID"))) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        synchronized (this) {
            if (failure != 0) {
                fault(exchange, failure, 501, "Action Failed");
                return;
            }
            if (action.equals("SetAVTransportURI")) {
                transportUri = text((Element) calls.item(0), "CurrentURI");
                actions.add(action + " " + transportUri);
            } else if (action.equals("Play")) {
                if (transportUri == null) {
                    fault(exchange, 701, "Transition not available");
                    return;
                }
                actions.add(action);
            } else {
                // Every action other than these two gets error 401 here, including Stop and
                // GetTransportInfo, which an AVTransport:1 service is required to offer.
                fault(exchange, 401, "Invalid Action");
                return;
            }
        }
        System.out.println("DlnaRenderer: " + action + (action.equals("Play") ? "" : " " + transportUri));
        answer(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\""
                + AV_TRANSPORT + "\"/></s:Body></s:Envelope>");
    }

    private static String text(Element scope, String name) {
        NodeList found = scope.getElementsByTagName(name);
        return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        fault(exchange, 500, code, description);
    }

    private static void fault(HttpExchange exchange, int status, int code, String description) throws IOException {
        answer(exchange, status, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    private static void answer(HttpExchange exchange, int code, String xml) throws IOException {
        StandInHttps.answer(exchange, code, "text/xml; charset=\"utf-8\"", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * It never sends NOTIFY alive or byebye announcements, so it can be found only by searching,
     * unlike a UPnP device, which announces itself on joining and leaving.
     */
    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String request = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                String target = header(request, "ST");
                if (!request.startsWith("M-SEARCH * HTTP/1.1") || !"\"ssdp:discover\"".equals(header(request, "MAN"))
                        || !List.of(MEDIA_RENDERER, "upnp:rootdevice", "ssdp:all").contains(target)) continue;
                // Each matching search gets one reply at once, with none of the random delay of up
                // to the MX seconds that the request names. For ssdp:all a UPnP device answers
                // once for each root device, device and service type, but this one answers only
                // once, as a MediaRenderer.
                String st = target.equals("ssdp:all") ? MEDIA_RENDERER : target;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + description()
                        + "\r\nSERVER: Linux/1 UPnP/1.0 DlnaRenderer/1\r\nST: " + st + "\r\nUSN: " + UDN + "::" + st
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                // a reply that cannot be sent is dropped, as on a LAN
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.ROOT).equals(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    @Override public void close() {
        if (ssdp != null) ssdp.close();
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        DlnaRenderer renderer = new DlnaRenderer(args.length > 0 ? new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])) : null);
        System.out.println("DlnaRenderer: " + renderer.description() + (args.length > 0 ? ", M-SEARCH on " + renderer.ssdpAddress() : ""));
    }
}
