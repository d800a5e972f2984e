/*
 * Stands in for the HTTPS servers the code names (package, heartbeat, ephemeris, AssistNow, version,
 * download): an HTTP CONNECT proxy on 127.0.0.1 that ends TLS itself with the certificate in
 * http-standin.p12 (made once with keytool for those host names) and answers each request through the
 * handler registered for its path, from what the test gives it. {@link #install()} points the JVM's own
 * settings at it: https.proxyHost/Port (the default ProxySelector) and javax.net.ssl.trustStore.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class HttpStandIn implements Closeable {
    /** Answers one request; null drops the connection unanswered. */
    public interface Handler {
        Answer serve(Request request) throws Exception;
    }

    public static final class Request {
        public String path, query;
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public com.alibaba.fastjson.JSONObject json() {
            return com.alibaba.fastjson.JSON.parseObject(text());
        }
    }

    public static final class Answer {
        public final int code;
        public final String type;
        public final byte[] body;

        public Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Answer json(Object json) {
            return new Answer(200, "application/json;charset=UTF-8", com.alibaba.fastjson.JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Answer bytes(byte[] body) {
            return new Answer(200, "application/octet-stream", body);
        }
    }

    public static final String KEYSTORE = "stubs/peers/java/standin/http-standin.p12";
    private static final String[] PROPS = {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Every request that reached a handler or found none, in order. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> saved = new HashMap<>();
    private final ServerSocket server;
    private final SSLContext tls;

    public HttpStandIn() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    new Thread(() -> serve(c), "http-standin").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "http-standin-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Registers the handler for a path (any host); a later call for the same path replaces it. */
    public HttpStandIn on(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Points https requests of this JVM at the stand-in and trusts its certificate, until close. */
    public HttpStandIn install() {
        String[] values = {"127.0.0.1", String.valueOf(port()), new File(KEYSTORE).getAbsolutePath(), "standin", "PKCS12"};
        for (int i = 0; i < PROPS.length; i++) {
            saved.put(PROPS[i], System.getProperty(PROPS[i]));
            System.setProperty(PROPS[i], values[i]);
        }
        try { // made once now: clients making the first trust manager together (Conscrypt) may miss the trust store
            javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()).init((KeyStore) null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    private void serve(Socket c) {
        try (c) {
            InputStream in = c.getInputStream();
            String[] connect = head(in, new HashMap<>()).split(" ");
            if (!connect[0].equals("CONNECT")) return;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            try (SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(c, host, c.getPort(), true)) {
                s.setUseClientMode(false);
                in = s.getInputStream();
                Request r = new Request();
                String[] line = head(in, r.headers).split(" ");
                int q = line[1].indexOf('?');
                r.path = q < 0 ? line[1] : line[1].substring(0, q);
                r.query = q < 0 ? "" : line[1].substring(q + 1);
                // Only Content-Length frames the body: a chunked request body, which a real
                // HTTP/1.1 server decodes, is not read here, and the body comes out empty.
                r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
                requests.add(r);
                Handler h = handlers.get(r.path);
                Answer a = h == null ? new Answer(404, "text/plain", new byte[0]) : h.serve(r);
                if (a == null) return;
                OutputStream out = s.getOutputStream();
                // Each connection serves one request and then closes, announced by Connection:
                // close, whereas a real HTTP/1.1 server may keep the connection open for further
                // requests.
                out.write(("HTTP/1.1 " + a.code + " X\r\nContent-Type: " + a.type + "\r\nContent-Length: " + a.body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(a.body);
                out.flush();
            }
        } catch (Exception e) { // client gone, or a handler failed: the connection drops
        }
    }

    /** Reads a request head; returns its first line and puts the headers (names lower case) in the map. */
    private static String head(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        String first = null;
        for (int b; (b = in.read()) >= 0; ) {
            if (b != '\n') {
                if (b != '\r') line.write(b);
                continue;
            }
            String l = line.toString(StandardCharsets.ISO_8859_1);
            line.reset();
            if (l.isEmpty()) return first;
            if (first == null) first = l;
            else if (l.indexOf(':') > 0) headers.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
        }
        throw new IOException("closed");
    }

    /** The servers' encryption: AES/ECB/PKCS5 with the key right-padded with '0' to 16 characters, Base64. */
    public static String aes(String plain, String key) throws Exception {
        StringBuilder k = new StringBuilder(key);
        while (k.length() < 16) k.append('0');
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k.toString().getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** Stops serving and gives the JVM its settings back. */
    @Override
    public void close() throws IOException {
        server.close();
        saved.forEach((k, v) -> {
            if (v == null) System.clearProperty(k);
            else System.setProperty(k, v);
        });
        saved.clear();
    }
}
