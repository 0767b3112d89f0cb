/*
 * Acts as the viewer page's client against the proxy: the constructor opens a TCP connection to
 * the loopback port named in the ticket's proxy URL, performs a WebSocket upgrade and sends one
 * binary frame holding an envelope built from nested tag-length-value pieces with tlv and cat. The
 * caller then reads the proxy's answer through connected() or receive(), and may keep exchanging
 * frames with send and receive on the same socket until close. receive expects server frames that
 * carry no masking key.
 */
package one.aidesk.remote;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** What the viewer page's RDP client does with a ticket: a WebSocket to the proxy, the envelope first. */
final class Page implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    /** Opens the proxy named in the ticket and sends the envelope; the reply is in reply(). */
    Page(String origin, JSONObject ticket) throws Exception {
        // Only the port is taken from the proxy URL; the host is always loopback. The 20 s read
        // timeout makes a silent proxy fail the test instead of hanging it.
        socket = new Socket("127.0.0.1", java.net.URI.create(ticket.getString("proxy")).getPort());
        socket.setSoTimeout(20_000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nOrigin: " + origin
            + "\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        // Slides a four-byte window over the handshake response until it equals CR LF CR LF, so
        // the response headers are consumed but never checked; the next byte read belongs to the
        // first WebSocket frame.
        for (int window = 0; window != 0x0D0A0D0A; ) window = (window << 8) | in.readUnsignedByte();
        byte[] request = {3, 0, 0, 19, 14, (byte) 0xE0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 3, 0, 0, 0};
        // The envelope is an outer 0x30 sequence of context tags 0xA0, 0xA2, 0xA3 and 0xA6, each
        // wrapping one inner TLV: a two-byte integer (tag 2), the destination and the token as
        // UTF-8 strings (tag 12), and the request bytes as an octet string (tag 4).
        send(tlv(0x30, cat(tlv(0xA0, tlv(2, new byte[] {0x0D, 0x3E})),
            tlv(0xA2, tlv(12, ticket.getString("destination").getBytes(StandardCharsets.UTF_8))),
            tlv(0xA3, tlv(12, ticket.getString("token").getBytes(StandardCharsets.UTF_8))),
            tlv(0xA6, tlv(4, request)))));
    }

    /** True when the proxy's answer to the envelope is a success (field [6], not the error [1]). */
    boolean connected() throws Exception {
        byte[] reply = receive();
        int at = 2 + ((reply[1] & 0x80) != 0 ? reply[1] & 0x7F : 0);   // past the SEQUENCE header
        // Skips the [0] field by its one-byte length, which must fit the short form, so at then
        // points to the tag of the next field.
        at += 2 + (reply[at + 1] & 0x7F);                                 // past [0] version
        return (reply[at] & 0xFF) == 0xA6;
    }

    void send(byte[] data) throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x82);
        // Each frame is one final binary frame. Up to 125 bytes the length fits in the second
        // byte; longer data uses the 126 marker and a 16-bit length, e.g. 200 bytes gives 0xFE,
        // 0x00, 0xC8.
        if (data.length < 126) f.write(0x80 | data.length);
        else { f.write(0x80 | 126); f.write(data.length >> 8); f.write(data.length); }
        f.write(new byte[4]);   // a zero mask leaves the bytes as they are
        f.write(data);
        out.write(f.toByteArray());
        out.flush();
    }

    byte[] receive() throws Exception {
        // The first byte, with its final-frame flag and opcode, is read and dropped, so every
        // frame is taken as one whole message; the length byte is used as is because no mask bit
        // is expected.
        in.readUnsignedByte();
        int len = in.readUnsignedByte();
        if (len == 126) len = in.readUnsignedShort();
        else if (len == 127) len = (int) in.readLong();
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        // Lengths under 128 take one byte; longer ones take 0x82 and two bytes, e.g. 300 becomes
        // 0x82 0x01 0x2C, so a value must stay under 65536 bytes.
        if (value.length < 128) o.write(value.length);
        else { o.write(0x82); o.write(value.length >> 8); o.write(value.length); }
        o.write(value, 0, value.length);
        return o.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    @Override public void close() throws Exception { socket.close(); }
}
