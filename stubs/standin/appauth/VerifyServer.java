/*
 * Stand-in for the app-verification server that appauth.AppAuthenticationManager posts to (the
 * vendor's server, not reachable from here): a small HTTP server on this machine. It reads the
 * form the app sends (rp, namespace, packageName, fingerprints) and answers from what it is
 * configured with: each RP's Digital Asset Links statements.
 * Point the app at it with the system property named by PROPERTY.
 */
package standin.appauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VerifyServer implements Closeable {
    public static final String PROPERTY = "fido.appauth.verify.url";
    public static final String PATH = "/pass/verify/assetlink";
    public static final String RELATION = "delegate_permission/common.get_login_creds";

    private final HttpServer server;
    private final Map<String, JSONArray> statements = new ConcurrentHashMap<>();

    /** Starts on a free port of the loopback interface. */
    public VerifyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    /** Publishes the assetlinks.json of rpId: a JSON array of statements. */
    public void publishAssetLinks(String rpId, String assetLinksJson) throws JSONException {
        statements.put(rpId, new JSONArray(assetLinksJson));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        try {
            String reason = decide(form);
            answer.put("code", reason == null ? 0 : 1);
            answer.put("desc", reason == null ? "trusted" : reason);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Returns null when the caller may use the RP, else why not. */
    private String decide(Map<String, String> form) throws JSONException {
        String rp = form.get("rp");
        String namespace = form.get("namespace");
        String packageName = form.get("packageName");
        String fingerprint = form.get("fingerprints");
        if (rp == null || packageName == null || fingerprint == null) {
            return "missing parameter";
        }
        if (!"android_app".equals(namespace)) {
            return "unknown namespace " + namespace;
        }
        JSONArray list = statements.get(rp);
        if (list == null) {
            return "no asset links for " + rp;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject statement = list.getJSONObject(i);
            JSONObject target = statement.optJSONObject("target");
            JSONArray relations = statement.optJSONArray("relation");
            if (target == null || relations == null || !contains(relations, RELATION)
                    || !"android_app".equals(target.optString("namespace"))
                    || !packageName.equals(target.optString("package_name"))) {
                continue;
            }
            JSONArray prints = target.optJSONArray("sha256_cert_fingerprints");
            for (int j = 0; prints != null && j < prints.length(); j++) {
                if (fingerprint.equalsIgnoreCase(prints.getString(j))) {
                    return null;
                }
            }
        }
        return packageName + " is not linked to " + rp;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getString(i))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
