/*
 * Stand-in for a relying party's UAF AppID server (the relying party's own host, not part of this
 * app): an HTTPS server on the loopback interface that answers a GET of a path with the
 * TrustedFacets list set for it, as application/fido.trusted-apps+json. Its certificate is made
 * for it at start by the JDK's keytool (for localhost and 127.0.0.1); trustingSocketFactory()
 * gives the host side a socket factory that trusts it. It writes its answers itself, one request a
 * connection: the JDK's HTTP server would send the header as "Content-type", and the host's
 * HttpURLConnection, unlike the phone's, looks header names up by their exact case.
 */
package standin.facets;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class AppIdServer implements Closeable {
    public static final String CONTENT_TYPE = "application/fido.trusted-apps+json";
    private static final char[] PASSWORD = "appid-server".toCharArray();

    private final ServerSocket server;
    private final KeyStore trusted = KeyStore.getInstance("PKCS12");
    private final Map<String, String> lists = new ConcurrentHashMap<>();

    /** Makes a certificate for localhost and starts on a free port of the loopback interface. */
    public AppIdServer() throws IOException, GeneralSecurityException, InterruptedException {
        File dir = Files.createTempDirectory("appid-server").toFile();
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        } finally {
            store.delete();
            dir.delete();
        }
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        server = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(this::serve, "AppIdServer");
        serving.setDaemon(true);
        serving.start();
    }

    /** The https AppID of a path on this server. */
    public String url(String path) {
        return "https://localhost:" + server.getLocalPort() + path;
    }

    /** Sets the TrustedFacets list that a GET of path answers. */
    public void publish(String path, String trustedFacetsJson) {
        lists.put(path, trustedFacetsJson);
    }

    /** A socket factory that trusts this server's certificate. */
    public SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException {
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String[] requestLine = String.valueOf(in.readLine()).split(" ");
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    // the request's headers are not needed
                }
                String list = requestLine.length < 2 || !requestLine[0].equals("GET") ? null : lists.get(requestLine[1]);
                byte[] body = list == null ? new byte[0] : list.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(((list == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK\r\nContent-Type: " + CONTENT_TYPE)
                        + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // a failed connection ends alone; closing the server ends the loop
            }
        }
    }
}
