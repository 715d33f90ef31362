package info.syvolix.player;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// SSDP discovery of UPnP media renderers, device description parsing, AVTransport service
// selection, and the SetAVTransportURI + Play SOAP actions. The renderer fetches the media URL itself.
final class Renderer {
  /**
   * Maps each accepted LOCATION URL to a display label, in order of arrival. At most 20 entries
   * are kept, and repeated LOCATIONs collapse into one.
   */
  static Map<String,String> discover() throws Exception {
    LinkedHashMap<String,String> out = new LinkedHashMap<>();
    try (DatagramSocket s = new DatagramSocket()) {
      // MX: 2 asks renderers to answer within 2 seconds, and the 3200 ms window below leaves time
      // for late replies.
      byte[] req = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
          +"MAN: \"ssdp:discover\"\r\nMX: 2\r\n"
          +"ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII);
      s.send(new DatagramPacket(req, req.length,
          InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250")), 1900));
      // Bound the TOTAL wait, not each receive(), so a stream of datagrams cannot keep the loop alive.
      long deadline = SystemClock.elapsedRealtime() + 3200;
      while (SystemClock.elapsedRealtime() < deadline && out.size() < 20) {
        // A timeout of 0 would mean wait forever, so a deadline that has almost passed is rounded
        // up to 1 ms.
        s.setSoTimeout((int) Math.max(1, deadline - SystemClock.elapsedRealtime()));
        byte[] buf = new byte[4096];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        // A timeout here means the overall deadline has passed, so the scan ends.
        try { s.receive(p); } catch (SocketTimeoutException e) { break; }
        // Only the received length is decoded. A datagram longer than 4096 bytes is cut off at the
        // buffer size.
        String resp = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII);
        for (String line : resp.split("\r?\n"))
          if (line.regionMatches(true, 0, "LOCATION:", 0, 9)) {
            String location = line.substring(9).trim();
            // SSDP discovery is unauthenticated, so any host on the LAN can answer our M-SEARCH.
            // Only accept a LOCATION that is plain HTTP(S), uses no userinfo, and resolves to the
            // same address that answered.
            try {
              URL loc = new URL(location);
              String proto = loc.getProtocol();
              if (!"http".equals(proto) && !"https".equals(proto)) continue;
              if (loc.getUserInfo() != null) continue;
              // The host may need a DNS lookup. Any failure, including a bad URL, skips this line.
              if (!InetAddress.getByName(loc.getHost()).equals(p.getAddress())) continue;
            } catch (Exception e) { continue; }
            out.put(location, "MediaRenderer · " + new URL(location).getHost());
          }
      }
    }
    return out;
  }

  static Document xml(InputStream raw) throws Exception {
    // 2097152 bytes is 2 MiB.
    byte[] b = Nfo.readLimited(raw, 2097152);
    // A UTF-16 byte order mark selects UTF-16; the decoder consumes the mark itself.
    int bom = b.length >= 2 && ((b[0]==(byte)0xFF && b[1]==(byte)0xFE) || (b[0]==(byte)0xFE && b[1]==(byte)0xFF)) ? 1 : 0;
    // Without a byte order mark the bytes are taken as UTF-8, whatever the XML declaration says.
    return UpnpLibrary.xml(new String(b, bom == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16));
  }
  static String val(Element scope, String name) {
    NodeList n = scope.getElementsByTagNameNS("*", name);
    // Returns the first descendant with this local name in any namespace, including nested ones,
    // or "" when there is none.
    return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
  }
  static HttpURLConnection conn(URL u) throws Exception {
    HttpURLConnection c = (HttpURLConnection) u.openConnection();
    // Redirects are not followed, so every request stays on the host it was built for.
    c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(8000);
    return c;
  }

  /**
   * The & must be replaced first, or the entities added afterwards would be escaped a second time.
   * Quotes are left alone, which only suits element text.
   */
  static String esc(String s){ return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;"); }

  static void send(String location, String uri) throws Exception {
    // The renderer fetches the media itself, so the URL must be HTTP(S), carry no userinfo and
    // not point at a loopback address. Plain HTTP is sent to the LAN in cleartext.
    URI media = new URI(uri);
    String host = media.getHost();
    // This is checked before the renderer is contacted, so an unusable media URL never reaches it.
    if (host == null
        || !(("https".equalsIgnoreCase(media.getScheme())
              || "http".equalsIgnoreCase(media.getScheme())))
        || media.getUserInfo() != null
        || InetAddress.getByName(host).isLoopbackAddress())
      throw new IOException(
          "Нужен HTTP(S)-адрес файла, доступный с другого устройства");
    URL descriptionUrl = new URL(location);
    HttpURLConnection description = conn(descriptionUrl);
    Document d;
    try (InputStream in = description.getInputStream()) { d = xml(in); }
    finally { description.disconnect(); }
    NodeList services = d.getElementsByTagNameNS("*", "service");
    for (int i = 0; i < services.getLength(); i++) {
      Element service = (Element) services.item(i);
      String type = val(service, "serviceType");
      // Any AVTransport version matches. The first match is used, and its exact type string is
      // reused as the SOAP namespace and SOAPAction.
      if (!type.matches("urn:schemas-upnp-org:service:AVTransport:[0-9]+")) continue;
      String base = val(d.getDocumentElement(), "URLBase");
      // controlURL resolves against URLBase when present, otherwise against the description URL.
      // An absolute controlURL replaces either one.
      URL control = new URL(base.isEmpty() ? descriptionUrl : new URL(base), val(service, "controlURL"));
      // CurrentURIMetaData is sent empty rather than omitted.
      soap(control, type, "SetAVTransportURI",
          "<CurrentURI>"+esc(uri)+"</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
      // Play is sent only if SetAVTransportURI returned 200, because soap throws on anything else.
      soap(control, type, "Play", "<Speed>1</Speed>");
      return;
    }
    throw new IOException("AVTransport не найден");
  }

  /**
   * InstanceID is always 0. The arguments are inserted verbatim, so callers must escape their
   * values.
   */
  static void soap(URL url, String type, String action, String arguments) throws Exception {
    HttpURLConnection c = conn(url);
    try {
      c.setRequestMethod("POST"); c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      c.setRequestProperty("SOAPAction", "\""+type+"#"+action+"\"");
      try (OutputStream o = c.getOutputStream()) { o.write(("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><u:"+action+" xmlns:u='"+type+"'><InstanceID>0</InstanceID>"+arguments+"</u:"+action+"></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8)); }
      int code = c.getResponseCode();
      // Any status other than 200 fails, including SOAP faults that arrive as 500.
      if (code != 200) throw new IOException(action+" HTTP "+code);
    } finally { c.disconnect(); }
  }
}
