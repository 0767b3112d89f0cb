/*
 * Runs a loopback WebSocket relay that turns a one-time ticket into a TLS session with a remote
 * RDP host, then copies bytes both ways. The embedding code first calls ticket() to register a
 * target and gets back a random token. The page then opens a WebSocket to this listener and sends
 * an envelope naming the host:port, the token and its own X.224 request. serve() consumes the
 * ticket, forwards that request over TCP or a relay, requires a reply that selects TLS, wraps the
 * socket in TLS and hands the leaf certificate fingerprint to Trust. It answers with an error
 * envelope or a success envelope and records failures per address in a shared map that reason()
 * reads, while per-ticket Meter objects receive byte counts and handshake timing.
 */
package one.aidesk.remote;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A loopback WebSocket proxy that opens the TCP, X.224 and TLS legs to an RDP
 * host on behalf of a local page.
 *
 * <ul>
 *   <li>The listener binds only to {@code 127.0.0.1} on an ephemeral port.</li>
 *   <li>A WebSocket is upgraded only when its Origin is the proxy's own origin.</li>
 *   <li>The first binary message carries a versioned envelope with the target,
 *       a one-time ticket and the client's X.224 request. The server
 *       certificate's SHA-256 fingerprint is checked through {@link Trust}
 *       before data is relayed.</li>
 * </ul>
 *
 * <p>Plain HTTP GET requests without a WebSocket key are answered from
 * {@link Pages}.</p>
 */
final class RdpProxy {
  /** Decides whether a server certificate fingerprint is accepted for an address. */
  interface Trust {
    /**
     * Called once per connection with the ticket's address and the lowercase hex SHA-256 of the
     * leaf certificate; returning false or throwing a RuntimeException rejects the certificate.
     */
    boolean check(String addr, String fingerprint);
  }

  /**
   * Serves plain GET requests keyed by path with any query or fragment removed; a non-null result
   * must hold the content type at index 0 and the body bytes at index 1, and null means 404.
   */
  interface Pages {
    Object[] get(String path);
  }

  /** Byte counters and handshake round-trip time for a ticket's connection. */
  static final class Meter {
    /**
     * down counts bytes read from the TLS session and framed to the page; up counts payload bytes
     * received from the page and written to the server.
     */
    final AtomicLong down = new AtomicLong();
    final AtomicLong up = new AtomicLong();
    /**
     * Milliseconds between writing the client's X.224 request and reading the whole reply; stays
     * -1 until a connection gets that far, and a retry overwrites it.
     */
    volatile long rtt = -1;
  }

  /**
   * The envelope's version field must equal this value exactly, and every reply carries it back.
   */
  private static final int VERSION = 3390;
  /**
   * Used only on the retry after a failed handshake, and first filtered by supported() to what the
   * socket's provider offers.
   */
  private static final String[] COMPAT_SUITES = {
    "TLS_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA"
  };
  /**
   * Error codes placed in reply envelopes; ERR_NEGOTIATION replies also carry the server's X.224
   * response.
   */
  private static final int ERR_GENERAL = 1, ERR_NEGOTIATION = 2;
  private static final int ERR_DNS = 104, ERR_UNREACHABLE = 103, ERR_TLS = 105;
  /**
   * Milliseconds, used as the connect timeout and as the read timeout through the X.224 and TLS
   * handshake stages; the read timeout is cleared once TLS is up.
   */
  private static final int CONNECT_TIMEOUT = 15_000;
  /**
   * 64 MiB cap on a single frame payload and on a reassembled fragmented message.
   */
  private static final int MAX_MESSAGE = 64 * 1024 * 1024;
  // Minimal X.224 Connection Request with an RDP negotiation request, used by probe()
  private static final byte[] PROBE_X224 = {
    0x03, 0x00, 0x00, 0x13,                         // TPKT, length 19
    0x0E,                                           // X.224 length indicator
    (byte) 0xE0, 0x00, 0x00, 0x00, 0x00, 0x00,      // Connection Request, dst-ref, src-ref, class 0
    0x01,                                           // RDP_NEG_REQ
    0x00, 0x08, 0x00,                               // flags, length 8
    0x03, 0x00, 0x00, 0x00,                         // requested protocols
  };

  /**
   * One-time permission for one proxied connection: looked up by token, removed on first use, and
   * valid for 30 seconds from creation.
   */
  static final class Ticket {
    final String host;
    final int port;
    final String address;
    final String token;
    final long expires;
    final Meter meter;
    // Used instead of a direct connection to host:port when relayUrl is set
    String relayUrl;
    String relayToken;

    Ticket(String host, int port, String address, String token, Meter meter) {
      this.host = host;
      this.port = port;
      this.address = address;
      this.token = token;
      this.meter = meter;
      this.expires = System.currentTimeMillis() + 30_000;
    }
  }

  private final Trust trust;
  private final Pages pages;
  private final ServerSocket server;
  private final String allowOrigin;
  private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
  /** Last failure reason per address, read through reason(). */
  private final Map<String, String> reasons = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private volatile boolean closed;

  RdpProxy(Trust trust, Pages pages) throws IOException {
    this.trust = trust;
    this.pages = pages;
    // Port 0 picks an ephemeral port and the backlog is 16; binding to the loopback address keeps
    // other machines from connecting.
    this.server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
    // The upgrade check compares Origin to this exact string, so the page must be served from this
    // listener's own HTTP side.
    this.allowOrigin = "http://127.0.0.1:" + server.getLocalPort();
    // The accept loop runs on a daemon thread so it does not keep the JVM alive.
    Thread thread = new Thread(this::accept, "rdp-proxy");
    thread.setDaemon(true);
    thread.start();
  }

  int port() {
    return server.getLocalPort();
  }

  String origin() {
    return allowOrigin;
  }

  Ticket ticket(String host, int port, String address, Meter meter) {
    return ticket(host, port, address, meter, null, null);
  }

  /**
   * The token is 32 random bytes in unpadded URL-safe Base64, 43 characters. Expired tickets are
   * swept on each call, and the address's previous failure reason is cleared so reason() reports
   * only the new attempt.
   */
  Ticket ticket(String host, int port, String address, Meter meter, String relayUrl, String relayToken) {
    byte[] token = new byte[32];
    random.nextBytes(token);
    Ticket ticket = new Ticket(host, port, address, Base64.getUrlEncoder().withoutPadding().encodeToString(token), meter);
    ticket.relayUrl = relayUrl;
    ticket.relayToken = relayToken;
    long now = System.currentTimeMillis();
    tickets.values().removeIf(value -> value.expires < now);
    tickets.put(ticket.token, ticket);
    reasons.remove(address);
    return ticket;
  }

  /**
   * Returns an empty string when nothing failed for the address since its last ticket; otherwise a
   * word such as cert, negotiation or legacy, or a stage name followed by a bar and details.
   */
  String reason(String address) {
    String value = reasons.get(address);
    return value == null ? "" : value;
  }

  /**
   * Setting closed before closing the socket lets accept() tell the resulting IOException apart
   * from a transient one; connections already relaying are not closed here.
   */
  void close() {
    closed = true;
    try {
      server.close();
    } catch (IOException ignored) {}
  }

  /**
   * Each accepted client gets its own daemon thread; an accept error while still open is ignored
   * and the loop continues.
   */
  private void accept() {
    while (!closed) {
      try {
        Socket client = server.accept();
        Thread thread = new Thread(() -> serve(client), "rdp-proxy-conn");
        thread.setDaemon(true);
        thread.start();
      } catch (IOException ignored) {
        if (closed) return;
      }
    }
  }

  /**
   * Runs one client's whole lifecycle: upgrade or page response, envelope check, target
   * connection, TLS, trust check, then relay until either side ends. The finally block closes the
   * client and raw target sockets on every exit path.
   */
  private void serve(Socket client) {
    Socket target = null;
    try {
      client.setTcpNoDelay(true);
      InputStream in = client.getInputStream();
      OutputStream out = client.getOutputStream();
      if (!handshake(in, out)) return;
      // The first complete WebSocket message is the envelope; null means the page closed before
      // sending one.
      byte[] envelope = readMessage(in, out);
      if (envelope == null) return;

      Ticket ticket;
      byte[] clientTpkt;
      String expected;
      try {
        Object[] message = decode(envelope);
        String token = (String) message[1];
        ticket = token == null ? null : tickets.remove(token);
        clientTpkt = (byte[]) message[2];
        expected = ticket.host + ":" + ticket.port;
        if (ticket == null || ticket.expires < System.currentTimeMillis() ||
            clientTpkt == null || !expected.equals(message[0])) {
          throw new IOException("not allowed");
        }
      } catch (Exception ignored) {
        sendMessage(out, encodeError(ERR_GENERAL, null));
        return;
      }

      // Strips enclosing brackets from an IPv6 literal, so [::1] becomes ::1 for InetAddress while
      // the ticket keeps the bracketed form.
      String ip = ticket.host.replaceAll("^\\[|\\]$", "");
      SSLSocket tls = null;
      // tlsStage picks the failure category below: false while connecting and negotiating, true
      // once the TLS layer is being set up.
      boolean tlsStage = false;
      try {
        byte[] first = null;
        // A failed TLS handshake is retried once over a new connection with
        // TLS 1.2 and the compatibility cipher suites.
        for (int attempt = 0; ; attempt++) {
          tlsStage = false;
          // With a relay URL the relay client opens the stream, and it may record its own failure
          // reason for the address.
          if (ticket.relayUrl != null) {
            target = RelayClient.open(ticket.relayUrl, ticket.relayToken, CONNECT_TIMEOUT,
                reason -> reasons.put(ticket.address, reason));
          } else {
            target = new Socket();
            target.connect(new InetSocketAddress(InetAddress.getByName(ip), ticket.port), CONNECT_TIMEOUT);
          }
          target.setTcpNoDelay(true);
          target.setSoTimeout(CONNECT_TIMEOUT);
          long started = System.nanoTime();
          // The page's X.224 request is forwarded unchanged, and the reply is read as one whole
          // TPKT under the connect timeout.
          target.getOutputStream().write(clientTpkt);
          target.getOutputStream().flush();
          first = readTpkt(target.getInputStream());
          if (ticket.meter != null) ticket.meter.rtt = (System.nanoTime() - started) / 1_000_000;
          // Byte 11 must be 2, the negotiation response type that follows the 4-byte TPKT and
          // 7-byte X.224 headers; a shorter reply or any other type ends here, and the server's
          // reply is passed back to the page.
          if (first.length < 12 || first[11] != 2) {
            reasons.put(ticket.address, "negotiation");
            sendMessage(out, encodeError(ERR_NEGOTIATION, first));
            return;
          }
          // The server selected standard RDP security instead of TLS
          if (first.length >= 19 && (first[15] | first[16] | first[17] | first[18]) == 0) {
            reasons.put(ticket.address, "legacy");
            sendMessage(out, encodeError(ERR_NEGOTIATION, first));
            return;
          }
          tlsStage = true;
          // TLS is layered over the already-negotiated socket with autoClose true, so closing it
          // closes the target. The context accepts any chain, leaving Trust.check after the
          // handshake as the only certificate decision.
          tls = (SSLSocket) trustAll().getSocketFactory().createSocket(target, ip, ticket.port, true);
          tls.setUseClientMode(true);
          // Only the second attempt narrows to TLS 1.2 and the compatibility suites; the first
          // uses the provider defaults.
          if (attempt > 0) {
            tls.setEnabledProtocols(new String[] {"TLSv1.2"});
            tls.setEnabledCipherSuites(supported(tls, COMPAT_SUITES));
          }
          try {
            tls.startHandshake();
            break;
          } catch (SSLHandshakeException compat) {
            try { target.close(); } catch (IOException ignored) {}
            if (attempt > 0) throw compat;
          }
        }
        // The relay has no idle timeout once TLS is up.
        tls.setSoTimeout(0);
        Certificate[] chain = tls.getSession().getPeerCertificates();
        if (chain.length == 0) throw new IOException("no certificate");
        List<byte[]> certs = new ArrayList<>();
        for (Certificate certificate : chain) certs.add(certificate.getEncoded());
        // Only the first, leaf certificate is fingerprinted, as lowercase hex of its DER encoding;
        // the whole chain still goes back to the page.
        String fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(certs.get(0)));
        boolean accepted = false;
        try {
          accepted = trust.check(ticket.address, fingerprint);
        } catch (RuntimeException ignored) {
          // A failing check rejects the certificate.
        }
        if (!accepted) {
          reasons.put(ticket.address, "cert");
          sendMessage(out, encodeError(ERR_TLS, null));
          return;
        }
        // The success reply carries the X.224 reply, every chain certificate and the address the
        // TLS socket reached.
        sendMessage(out, encodeOk(first, certs, tls.getInetAddress().getHostAddress()));
      } catch (RelayClient.RelayException relayError) {
        // For relay failures the relay's own reason is stored, with its message appended only for
        // relayNet.
        reasons.put(ticket.address,
            "relayNet".equals(relayError.reason) ? relayError.reason + "|" + relayError.getMessage() : relayError.reason);
        sendMessage(out, encodeError(ERR_UNREACHABLE, null));
        return;
      } catch (Exception error) {
        // For example, an UnknownHostException before TLS yields dns|UnknownHostException: name
        // and code 104, while any exception after tlsStage is set is classed as tls. Details are
        // cut to 120 characters.
        boolean unknown = error instanceof UnknownHostException;
        String details = error.getClass().getSimpleName() +
            (error.getMessage() == null ? "" : ": " + error.getMessage());
        if (details.length() > 120) details = details.substring(0, 120);
        reasons.put(ticket.address, (tlsStage ? "tls"
            : unknown ? "dns" : "unreachable") + "|" + details);
        sendMessage(out, encodeError(tlsStage ? ERR_TLS
            : unknown ? ERR_DNS : ERR_UNREACHABLE, null));
        return;
      }

      SSLSocket connection = tls;
      Meter meter = ticket.meter;
      // The server-to-page direction runs on its own thread and sends each read chunk as one
      // binary frame. When it ends it closes both sockets, which also unblocks the read loop
      // below.
      Thread downstream = new Thread(() -> {
        byte[] buffer = new byte[32768];
        try {
          InputStream tlsIn = connection.getInputStream();
          int read;
          while ((read = tlsIn.read(buffer)) > 0) {
            if (meter != null) meter.down.addAndGet(read);
            sendFrame(out, 2, buffer, read);
          }
        } catch (IOException ignored) {}
        closeQuietly(client);
        closeQuietly(connection);
      }, "rdp-proxy-down");
      downstream.setDaemon(true);
      downstream.start();

      // The page-to-server direction runs on this thread, writing each complete message as is
      // until a close frame, EOF or a socket error.
      OutputStream targetOut = connection.getOutputStream();
      byte[] frame;
      while ((frame = readMessage(in, out)) != null) {
        if (meter != null) meter.up.addAndGet(frame.length);
        targetOut.write(frame);
        targetOut.flush();
      }
    } catch (IOException ignored) {
    } finally {
      closeQuietly(client);
      closeQuietly(target);
    }
  }

  /**
   * Keeps the wanted suites the provider supports, in wanted order; if none is supported, the
   * socket's currently enabled suites are kept instead of an empty list.
   */
  private static String[] supported(SSLSocket socket, String[] wanted) {
    List<String> supported = Arrays.asList(socket.getSupportedCipherSuites());
    List<String> enabled = new ArrayList<>();
    for (String suite : wanted) if (supported.contains(suite)) enabled.add(suite);
    return enabled.isEmpty() ? socket.getEnabledCipherSuites() : enabled.toArray(new String[0]);
  }

  private static SSLContext trustAll() throws Exception {
    TrustManager[] managers = {new X509TrustManager() {
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      public void checkClientTrusted(X509Certificate[] chain, String type) {}
      public void checkServerTrusted(X509Certificate[] chain, String type) {}
    }};
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, managers, null);
    return context;
  }

  /**
   * Sends a minimal X.224 Connection Request and returns the time in
   * milliseconds until the server's first byte, without a TLS handshake.
   * Returns -1 on any failure or when the peer closes the connection.
   */
  static long probe(String host, int port) {
    // Unlike serve(), it does not parse the reply, since any single byte counts; connect and read
    // each have a 5-second limit.
    try {
      String ip = host.replaceAll("^\\[|\\]$", "");
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 5_000);
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(5_000);
        long started = System.nanoTime();
        OutputStream out = socket.getOutputStream();
        out.write(PROBE_X224);
        out.flush();
        return socket.getInputStream().read() < 0 ? -1 : (System.nanoTime() - started) / 1_000_000;
      }
    } catch (Exception ignored) {
      return -1;
    }
  }

  /**
   * Reads one TPKT: byte 0 must be 3, and bytes 2 and 3 give the big-endian total length including
   * the 4-byte header. For example, 00 13 means 19 bytes, 15 after the header; lengths under 7 are
   * rejected.
   */
  private static byte[] readTpkt(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    byte[] header = new byte[4];
    in.readFully(header);
    int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
    if (header[0] != 3 || length < 7) throw new IOException("not an RDP server");
    byte[] packet = new byte[length];
    System.arraycopy(header, 0, packet, 0, 4);
    in.readFully(packet, 4, length - 4);
    return packet;
  }

  private static void closeQuietly(Socket socket) {
    if (socket != null) try { socket.close(); } catch (IOException ignored) {}
  }

  private static String hex(byte[] data) {
    StringBuilder out = new StringBuilder();
    // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
    for (byte value : data) out.append(String.format(Locale.ROOT, "%02x", value));
    return out.toString();
  }

  /**
   * Reads the HTTP head byte by byte up to the blank line, and returns true only after sending a
   * 101 upgrade; a plain request is answered and a refused one rejected, both returning false.
   */
  private boolean handshake(InputStream in, OutputStream out) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int window = 0;
    int value;
    while ((value = in.read()) >= 0) {
      head.write(value);
      // The last four bytes are kept in an int, so the loop stops exactly at CR LF CR LF. Heads
      // over 16 KiB are dropped without a reply, and EOF before the blank line parses what was
      // read.
      window = (window << 8) | value;
      if (window == 0x0D0A0D0A) break;
      if (head.size() > 16 * 1024) return false;
    }
    String[] lines = head.toString("ISO-8859-1").split("\r\n");
    String requestLine = lines.length > 0 ? lines[0] : "";
    String key = null;
    String origin = null;
    for (String line : lines) {
      int separator = line.indexOf(':');
      if (separator < 0) continue;
      String name = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
      String header = line.substring(separator + 1).trim();
      if (name.equals("sec-websocket-key")) key = header;
      if (name.equals("origin")) origin = header;
    }
    if (key == null) {
      String[] request = requestLine.split(" ");
      // Non-GET requests and unknown paths get 404; the query or fragment is cut, so /app?x=1
      // looks up /app.
      Object[] page = request.length < 2 || !request[0].equals("GET") ? null : pages.get(request[1].split("[?#]")[0]);
      byte[] body = page == null ? new byte[0] : (byte[]) page[1];
      out.write(("HTTP/1.1 " + (page == null ? "404 Not Found" : "200 OK") +
          "\r\nContent-Type: " + (page == null ? "text/plain" : page[0] + "; charset=utf-8") +
          "\r\nContent-Length: " + body.length + "\r\nCache-Control: no-store" +
          "\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      out.write(body);
      out.flush();
      return false;
    }
    // A missing Origin header also fails this exact match.
    if (!allowOrigin.equals(origin)) {
      out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      return false;
    }
    String accept;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      // The accept value is Base64 of SHA-1 over the client key plus the fixed GUID the WebSocket
      // handshake defines.
      accept = Base64.getEncoder().encodeToString(digest.digest(
          (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
    } catch (Exception error) {
      throw new IOException(error);
    }
    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
        "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
    return true;
  }

  /**
   * Returns the next complete data message, unmasked and reassembled from fragments, or null on
   * EOF before a frame or on a close frame. Pings are answered with a pong carrying the same
   * payload and pongs are skipped, so control frames may arrive between fragments.
   */
  private static byte[] readMessage(InputStream stream, OutputStream out) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    ByteArrayOutputStream assembled = null;
    while (true) {
      int first;
      int second;
      try {
        first = in.readUnsignedByte();
        second = in.readUnsignedByte();
      } catch (EOFException closed) {
        return null;
      }
      boolean fin = (first & 0x80) != 0;
      boolean masked = (second & 0x80) != 0;
      int opcode = first & 0x0F;
      long length = second & 0x7F;
      if (length == 126) length = in.readUnsignedShort();
      else if (length == 127) length = in.readLong();
      // Client frames must be masked; a 64-bit length with its top bit set reads as negative and
      // is refused, along with anything over MAX_MESSAGE.
      if (!masked || length < 0 || length > MAX_MESSAGE) throw new IOException("bad frame");
      byte[] mask = new byte[4];
      in.readFully(mask);
      byte[] payload = new byte[(int) length];
      in.readFully(payload);
      for (int index = 0; index < payload.length; index++) payload[index] ^= mask[index & 3];
      if (opcode == 8) return null;
      if (opcode == 9) {
        sendFrame(out, 10, payload, payload.length);
      } else if (opcode != 10) {
        // A continuation with no message in progress is an error; a non-final data frame starts
        // assembly, and the frame with fin set returns it. Text and binary opcodes are treated
        // alike.
        if (opcode == 0 && assembled == null) throw new IOException("bad frame");
        if (opcode == 0 || !fin) {
          if (assembled == null) assembled = new ByteArrayOutputStream();
          if (assembled.size() + payload.length > MAX_MESSAGE) throw new IOException("message too large");
          assembled.write(payload);
          if (fin) return assembled.toByteArray();
        } else {
          return payload;
        }
      }
    }
  }

  private static void sendMessage(OutputStream out, byte[] payload) throws IOException {
    sendFrame(out, 2, payload, payload.length);
  }

  /**
   * Writes an unmasked final frame in the 7-bit, 16-bit or 64-bit length form; for example, 300
   * gives 126, then 0x01 0x2C. Locking on the stream keeps downstream frames and pongs sent from
   * readMessage from interleaving.
   */
  private static void sendFrame(OutputStream out, int opcode, byte[] payload, int length) throws IOException {
    byte[] header;
    if (length < 126) {
      header = new byte[] {(byte) (0x80 | opcode), (byte) length};
    } else if (length < 65_536) {
      header = new byte[] {(byte) (0x80 | opcode), 126, (byte) (length >> 8), (byte) length};
    } else {
      header = new byte[] {(byte) (0x80 | opcode), 127, 0, 0, 0, 0,
          (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }
    synchronized (out) {
      out.write(header);
      out.write(payload, 0, length);
      out.flush();
    }
  }

  /**
   * Encodes one tag-length-value item with a short length under 128, otherwise 0x81, 0x82 or 0x83
   * followed by one to three length bytes; for example, 200 bytes gives 0x81 0xC8.
   */
  private static byte[] tlv(int tag, byte[] value) {
    byte[] length;
    if (value.length < 128) length = new byte[] {(byte) value.length};
    else if (value.length < 256) length = new byte[] {(byte) 0x81, (byte) value.length};
    else if (value.length < 65_536) length = new byte[] {(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
    else length = new byte[] {(byte) 0x83, (byte) (value.length >> 16), (byte) (value.length >> 8), (byte) value.length};
    byte[] result = new byte[1 + length.length + value.length];
    result[0] = (byte) tag;
    System.arraycopy(length, 0, result, 1, length.length);
    System.arraycopy(value, 0, result, 1 + length.length, value.length);
    return result;
  }

  /**
   * Minimal big-endian two's-complement INTEGER: leading zero bytes are skipped and a zero is
   * prepended when the top bit is set, so 200 encodes as 02 02 00 C8 and 0 as 02 01 00.
   */
  private static byte[] integer(int value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    boolean started = false;
    for (int shift = 24; shift >= 0; shift -= 8) {
      int part = (value >> shift) & 255;
      if (started || part != 0 || shift == 0) {
        if (!started && (part & 0x80) != 0) out.write(0);
        out.write(part);
        started = true;
      }
    }
    return tlv(2, out.toByteArray());
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.write(part, 0, part.length);
    return out.toByteArray();
  }

  /**
   * Context-specific constructed tag; for example, ctx(6, ...) gives tag 0xA6.
   */
  private static byte[] ctx(int number, byte[] value) {
    return tlv(0xA0 | number, value);
  }

  /** Builds an error reply with the given code and, if present, the server's X.224 response. */
  static byte[] encodeError(int code, byte[] tpkt) {
    // The status is field [1], holding a sequence whose [0] is the integer code.
    byte[] status = ctx(1, tlv(0x30, ctx(0, integer(code))));
    byte[] data = tpkt == null ? concat(ctx(0, integer(VERSION)), status) :
        concat(ctx(0, integer(VERSION)), status, ctx(6, tlv(4, tpkt)));
    return tlv(0x30, data);
  }

  /**
   * Success envelope: [0] version, [6] X.224 reply, [7] sequence of DER certificates as octet
   * strings in chain order, [9] resolved address as a UTF-8 string, with no status field.
   */
  static byte[] encodeOk(byte[] tpkt, List<byte[]> certificates, String resolvedAddress) {
    ByteArrayOutputStream certs = new ByteArrayOutputStream();
    for (byte[] certificate : certificates) {
      byte[] item = tlv(4, certificate);
      certs.write(item, 0, item.length);
    }
    return tlv(0x30, concat(ctx(0, integer(VERSION)), ctx(6, tlv(4, tpkt)),
        ctx(7, tlv(0x30, certs.toByteArray())), ctx(9, tlv(0x0C, resolvedAddress.getBytes(StandardCharsets.UTF_8)))));
  }

  /**
   * Parses one header at start within end and returns tag, value start and value end; a long-form
   * length may use one to three bytes, and a value running past end throws.
   */
  private static int[] read(byte[] data, int start, int end) throws IOException {
    if (start + 2 > end) throw new IOException("truncated");
    int length = data[start + 1] & 255;
    int payload = start + 2;
    if ((length & 0x80) != 0) {
      int octets = length & 0x7F;
      if (octets < 1 || octets > 3 || start + 2 + octets > end) throw new IOException("bad length");
      length = 0;
      for (int index = 0; index < octets; index++) length = (length << 8) | (data[start + 2 + index] & 255);
      payload = start + 2 + octets;
    }
    if (payload + length > end) throw new IOException("truncated");
    return new int[] {data[start] & 255, payload, payload + length};
  }

  /**
   * Expects one outer sequence spanning the whole input, then context fields in any order: [0]
   * integer version, [2] UTF-8 target, [3] UTF-8 token, [6] octet-string X.224 request. A repeated
   * field keeps its last value, unknown numbers are skipped, and absent fields come back as null.
   */
  static Object[] decode(byte[] data) throws IOException {
    int[] root = read(data, 0, data.length);
    if (root[0] != 0x30 || root[2] != data.length) throw new IOException("unexpected data");
    String host = null;
    String token = null;
    byte[] tpkt = null;
    int version = -1;
    for (int cursor = root[1]; cursor < root[2];) {
      int[] item = read(data, cursor, root[2]);
      cursor = item[2];
      if ((item[0] & 0xE0) != 0xA0) throw new IOException("unexpected tag");
      int[] value = read(data, item[1], item[2]);
      switch (item[0] & 0x1F) {
        case 0:
          // At most four value bytes are read big-endian unsigned, so a four-byte value with its
          // top bit set becomes negative and fails the version check.
          if (value[0] != 2 || value[2] - value[1] > 4) throw new IOException("bad integer");
          int number = 0;
          for (int index = value[1]; index < value[2]; index++) number = (number << 8) | (data[index] & 255);
          version = number;
          break;
        case 2:
          if (value[0] != 12) throw new IOException("unexpected tag");
          host = new String(data, value[1], value[2] - value[1], StandardCharsets.UTF_8);
          break;
        case 3:
          if (value[0] != 12) throw new IOException("unexpected tag");
          token = new String(data, value[1], value[2] - value[1], StandardCharsets.UTF_8);
          break;
        case 6:
          if (value[0] != 4) throw new IOException("unexpected tag");
          tpkt = Arrays.copyOfRange(data, value[1], value[2]);
          break;
        default:
          // Unknown fields are ignored.
      }
    }
    if (version != VERSION) throw new IOException("unsupported version");
    return new Object[] {host, token, tpkt};
  }
}
