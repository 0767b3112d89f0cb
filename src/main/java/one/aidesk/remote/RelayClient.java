/*
 * Tunnels raw TCP bytes through a WebSocket relay over TLS. open connects and verifies the host
 * name, sends the upgrade request with the bearer token, and reads the response head one byte at a
 * time. It then checks the status and the accept key, and wraps the TLS socket in a Tunnel. The
 * Tunnel's output stream sends each write as one masked binary frame. Its input stream reads
 * frames on demand: it unmasks them, answers pings, and ends at a close frame. Every refusal
 * becomes a RelayException whose reason code separates network, auth, unknown-machine, offline and
 * other HTTP failures.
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
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.function.Consumer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The client side of the account platform's relay: a WebSocket over TLS that carries a machine's
 * raw TCP bytes as binary frames. {@link #open} hands back a connected {@link Socket} whose streams
 * read and write those bytes, so RdpProxy can treat the relay like a direct connection.
 */
final class RelayClient {

  /** A refused or failed relay, with the reason code the page is shown. */
  static final class RelayException extends IOException {
    final String reason;   // relayAuth · relayMachine · relayOffline · relayHttp · relayNet

    RelayException(String reason, String message) {
      super(message);
      this.reason = reason;
    }
  }

  /**
   * One generator, shared by the handshake key and every frame mask.
   */
  private static final SecureRandom random = new SecureRandom();

  /**
   * Opens wss://HOST[:PORT]/PATH?QUERY with the bearer token. A close frame the relay sends later
   * hands its reason text to {@code reason}.
   */
  static Socket open(String url, String token, int timeoutMs, Consumer<String> reason) throws IOException {
    SSLSocket tls = null;
    int status;
    // Sixteen random bytes encode to a 24-character key, and the server's accept header must echo
    // a hash of this key.
    String key = Base64.getEncoder().encodeToString(bytes(16));
    String accept = null;
    try {
      URI uri = new URI(url);
      // Only a TLS WebSocket URL with a host is accepted; anything else fails here and, through
      // the catch below, reaches the caller as relayNet.
      if (!"wss".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) throw new IOException("bad relay url");
      int port = uri.getPort() > 0 ? uri.getPort() : 443;
      tls = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
      SSLParameters params = tls.getSSLParameters();
      // A plain SSLSocket does not check the certificate's host name by itself; with HTTPS
      // identification set, the handshake fails on a name mismatch.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      tls.setSSLParameters(params);
      tls.connect(new InetSocketAddress(InetAddress.getByName(uri.getHost()), port), timeoutMs);
      // This read timeout covers the handshake and response, and it stays on the socket after open
      // returns; callers can change it through the Tunnel's setSoTimeout.
      tls.setSoTimeout(timeoutMs);
      tls.startHandshake();
      String target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
      OutputStream out = tls.getOutputStream();
      // The Host header carries the port only when the URL gave one, and the token goes in an
      // Authorization header, not in the URL.
      out.write(("GET " + target + " HTTP/1.1\r\nHost: " + uri.getHost() + (uri.getPort() > 0 ? ":" + port : "")
          + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
          + "\r\nSec-WebSocket-Version: 13\r\nAuthorization: Bearer " + token + "\r\n\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      String[] lines = head(tls.getInputStream()).split("\r\n");
      String[] first = lines[0].split(" ");
      // For "HTTP/1.1 101 Switching Protocols" the second word is 101; an unreadable status line
      // gives 0, which falls through to relayHttp below.
      status = first.length > 1 && first[1].matches("\\d{3}") ? Integer.parseInt(first[1]) : 0;
      // Header names are compared in lower case, so "Sec-WebSocket-Accept" and
      // "sec-websocket-accept" both match; if the header repeats, the last one wins.
      for (String line : lines) {
        int colon = line.indexOf(':');
        if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("sec-websocket-accept"))
          accept = line.substring(colon + 1).trim();
      }
    } catch (Exception error) {
      // Any failure before the status is known (a bad URL, DNS, connect, TLS or a short response)
      // closes the socket and is reported as relayNet with the exception's class and message.
      closeQuietly(tls);
      throw new RelayException("relayNet", error.getClass().getSimpleName()
          + (error.getMessage() == null ? "" : ": " + error.getMessage()));
    }
    if (status != 101) {
      closeQuietly(tls);
      // 401 and 403 mean the token was refused, 404 an unknown machine and 409 an offline one; any
      // other non-101 status, including 0, becomes relayHttp.
      throw new RelayException(status == 401 || status == 403 ? "relayAuth" : status == 404 ? "relayMachine"
          : status == 409 ? "relayOffline" : "relayHttp", "HTTP " + status);
    }
    // A missing accept header leaves accept null, which never equals the expected string, so that
    // case is refused too.
    if (!expectedAccept(key).equals(accept)) {
      closeQuietly(tls);
      throw new RelayException("relayHttp", "bad accept key");
    }
    return new Tunnel(tls, reason);
  }

  private static String expectedAccept(String key) {
    try {
      // The accept value is the Base64 of the SHA-1 of the key followed by the WebSocket
      // handshake's fixed suffix.
      return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
          (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
    } catch (Exception e) {
      // An empty expected value can never match a real accept header, so this failure also ends in
      // "bad accept key".
      return "";
    }
  }

  /** The response head up to the blank line, read byte by byte so no frame byte is taken. */
  private static String head(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int window = 0;
    for (int value; (value = in.read()) >= 0; ) {
      head.write(value);
      // window keeps the last four bytes read, so it equals CR LF CR LF exactly when the blank
      // line ending the head arrives.
      window = (window << 8) | value;
      if (window == 0x0D0A0D0A) return head.toString("ISO-8859-1");
      // A head over 16 KiB without a blank line stops the read and is reported as no response.
      if (head.size() > 16 * 1024) break;
    }
    throw new EOFException("no response");
  }

  private static byte[] bytes(int n) {
    byte[] out = new byte[n];
    random.nextBytes(out);
    return out;
  }

  private static void closeQuietly(Socket socket) {
    if (socket != null) try { socket.close(); } catch (IOException ignored) {}
  }

  /** A connected socket over the relay: its streams carry the machine's bytes. */
  private static final class Tunnel extends Socket {
    private final SSLSocket tls;
    private final Consumer<String> reason;
    private final InputStream in;
    private final OutputStream out;

    Tunnel(SSLSocket tls, Consumer<String> reason) throws IOException {
      this.tls = tls;
      this.reason = reason;
      // DataInputStream supplies the exact-length reads the frame header and payload need.
      DataInputStream frames = new DataInputStream(tls.getInputStream());
      OutputStream raw = tls.getOutputStream();
      out = new OutputStream() {
        // A single byte goes out as its own one-byte frame.
        @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
        @Override public void write(byte[] b, int off, int len) throws IOException { send(raw, 2, b, off, len); }
        @Override public void flush() throws IOException { raw.flush(); }
      };
      in = new InputStream() {
        // Starts empty, so the first read pulls a frame; at is the next unread index in payload.
        private byte[] payload = new byte[0];
        private int at;
        private boolean ended;

        @Override public int read() throws IOException {
          byte[] one = new byte[1];
          return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
          if (len == 0) return 0;
          // Loops because ping, text and empty frames leave payload exhausted; only a data frame
          // with bytes, a close frame or the end of stream leaves the loop.
          while (at >= payload.length) {
            // Once ended is set, later reads return -1 without touching the socket again.
            if (ended || !next()) { ended = true; return -1; }
          }
          int n = Math.min(len, payload.length - at);
          System.arraycopy(payload, at, b, off, n);
          at += n;
          return n;
        }

        /** Reads the next frame; data frames fill the buffer. False at a close frame or the end. */
        private boolean next() throws IOException {
          int first, second;
          try {
            first = frames.readUnsignedByte();
            second = frames.readUnsignedByte();
          } catch (EOFException end) {
            return false;
          }
          int opcode = first & 0x0F;
          long length = second & 0x7F;
          // Lengths 126 and 127 mean a 16-bit or 64-bit length follows; a 64-bit value with its
          // top bit set reads as negative and is refused below.
          if (length == 126) length = frames.readUnsignedShort();
          else if (length == 127) length = frames.readLong();
          // The 64 MiB cap limits the array allocated for a single frame.
          if (length < 0 || length > 64 * 1024 * 1024) throw new IOException("bad frame");
          byte[] mask = (second & 0x80) != 0 ? new byte[4] : null;
          if (mask != null) frames.readFully(mask);
          byte[] data = new byte[(int) length];
          frames.readFully(data);
          // Masked payloads are unmasked with the four mask bytes in turn: byte i is XORed with
          // mask[i mod 4].
          if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
          if (opcode == 8) {
            // The close frame's reason text follows its two-byte code.
            if (data.length > 2 && reason != null)
              reason.accept(new String(data, 2, data.length - 2, StandardCharsets.UTF_8));
            return false;
          }
          // A ping is answered at once with a pong carrying the same payload; text frames (opcode
          // 1) are read and dropped.
          if (opcode == 9) send(raw, 10, data, 0, data.length);
          else if (opcode == 0 || opcode == 2) { payload = data; at = 0; }
          return true;
        }
      };
    }

    /** One masked client frame; writes from the reader's pongs and the caller never interleave. */
    private void send(OutputStream raw, int opcode, byte[] b, int off, int len) throws IOException {
      // 14 bytes is the largest header: two fixed bytes, eight length bytes and four mask bytes.
      ByteArrayOutputStream frame = new ByteArrayOutputStream(len + 14);
      frame.write(0x80 | opcode);
      // For len 300 the header is 0x82, 0xFE (masked, 126), then 0x01 0x2C.
      if (len < 126) frame.write(0x80 | len);
      else if (len < 65_536) { frame.write(0x80 | 126); frame.write(len >> 8); frame.write(len); }
      else {
        frame.write(0x80 | 127);
        // Lengths of 64 KiB or more use the eight-byte form; an int needs only the low four of
        // those bytes, so the high four are written as zero.
        for (int shift = 56; shift >= 0; shift -= 8) frame.write(shift > 24 ? 0 : len >> shift);
      }
      byte[] mask = bytes(4);
      frame.write(mask, 0, 4);
      for (int i = 0; i < len; i++) frame.write(b[off + i] ^ mask[i & 3]);
      // The whole frame is built first and written under the tunnel's lock, so a pong from the
      // reading thread never lands inside a caller's frame; close takes the same lock.
      synchronized (this) {
        frame.writeTo(raw);
        raw.flush();
      }
    }

    @Override public InputStream getInputStream() { return in; }
    @Override public OutputStream getOutputStream() { return out; }
    /**
     * Reports connected without a check; isClosed below reflects the TLS socket.
     */
    @Override public boolean isConnected() { return true; }
    @Override public boolean isClosed() { return tls.isClosed(); }
    @Override public InetAddress getInetAddress() { return tls.getInetAddress(); }
    @Override public int getPort() { return tls.getPort(); }
    @Override public void setTcpNoDelay(boolean on) throws SocketException { tls.setTcpNoDelay(on); }
    @Override public boolean getTcpNoDelay() throws SocketException { return tls.getTcpNoDelay(); }
    @Override public void setSoTimeout(int timeout) throws SocketException { tls.setSoTimeout(timeout); }
    @Override public int getSoTimeout() throws SocketException { return tls.getSoTimeout(); }
    @Override public synchronized void close() throws IOException { tls.close(); }
  }
}
