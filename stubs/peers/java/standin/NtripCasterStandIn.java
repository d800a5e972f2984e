/*
 * Stands in for an NTRIP caster (v1) on 127.0.0.1 at an ephemeral port: checks the mount point and
 * the Basic account it is given ("ICY 200 OK", else 401 / source table), records the GGA lines
 * clients send and streams the RTCM 3 frames it is given, all of them every {@link #periodMs}.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtripCasterStandIn implements Closeable {
    public final String mountPoint, user, password;
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();
    public final List<String> ggaLines = new CopyOnWriteArrayList<>();
    /** First line of each request, with the answer's status appended (" -> 200" / " -> 401"). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile long periodMs = 200;
    private final ServerSocket server;

    public NtripCasterStandIn(String mountPoint, String user, String password, byte[]... frames) throws IOException {
        this.mountPoint = mountPoint;
        this.user = user;
        this.password = password;
        this.frames.addAll(List.of(frames));
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    new Thread(() -> serve(c), "caster-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "caster-accept");
        t.setDaemon(true);
        t.start();
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket c) {
        try (c) {
            c.setSoTimeout(50);
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            StringBuilder buf = new StringBuilder();
            byte[] b = new byte[2048];
            long deadline = System.currentTimeMillis() + 5000;
            while (buf.indexOf("\r\n\r\n") < 0) {
                try {
                    int n = in.read(b);
                    if (n < 0) return;
                    buf.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                } catch (SocketTimeoutException e) {
                    if (System.currentTimeMillis() > deadline) return;
                }
            }
            String head = buf.substring(0, buf.indexOf("\r\n\r\n"));
            buf.delete(0, head.length() + 4);
            String first = head.split("\r\n")[0];
            String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!first.startsWith("GET /" + mountPoint + " ")) {
                requests.add(first + " -> source table");
                out.write(("SOURCETABLE 200 OK\r\n\r\nSTR;" + mountPoint + ";;RTCM 3.2;;2;GPS+BDS;;;0;0;;none;B;N;0;\r\nENDSOURCETABLE\r\n").getBytes());
                return;
            }
            if (!head.toLowerCase().contains("authorization: " + auth.toLowerCase())) {
                requests.add(first + " -> 401");
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes());
                return;
            }
            requests.add(first + " -> 200");
            out.write("ICY 200 OK\r\n\r\n".getBytes());
            long next = 0;
            while (!server.isClosed()) {
                try {
                    int n = in.read(b);
                    if (n < 0) return;
                    buf.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                    for (int nl; (nl = buf.indexOf("\n")) >= 0; buf.delete(0, nl + 1)) {
                        String line = buf.substring(0, nl).trim();
                        if (line.startsWith("$")) ggaLines.add(line);
                    }
                } catch (SocketTimeoutException e) { // nothing from the client now
                }
                if (System.currentTimeMillis() >= next) {
                    next = System.currentTimeMillis() + periodMs;
                    for (byte[] f : frames) out.write(f);
                    out.flush();
                }
            }
        } catch (IOException e) { // client gone
        }
    }

    /** An RTCM 3 frame: preamble 0xD3, 10-bit length, payload starting with the 12-bit type, CRC-24Q. */
    public static byte[] rtcm(int type, int payloadLength) {
        byte[] f = new byte[payloadLength + 6];
        f[0] = (byte) 0xD3;
        f[1] = (byte) (payloadLength >> 8 & 3);
        f[2] = (byte) payloadLength;
        f[3] = (byte) (type >> 4);
        f[4] = (byte) (type << 4);
        for (int i = 5; i < payloadLength + 3; i++) f[i] = (byte) (i * 7);
        int crc = 0;
        for (int i = 0; i < payloadLength + 3; i++) {
            crc ^= (f[i] & 0xFF) << 16;
            for (int k = 0; k < 8; k++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        f[payloadLength + 3] = (byte) (crc >> 16);
        f[payloadLength + 4] = (byte) (crc >> 8);
        f[payloadLength + 5] = (byte) crc;
        return f;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
