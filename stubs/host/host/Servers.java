/*
 * Stand-ins for the servers the app reaches, all on this machine: the WE mini display over plain
 * HTTP on port 80 (the start points the app's dsploganalyzer.mini setting here), and over HTTPS on
 * port 443, with a certificate made at start that this run trusts, the vendor's access service
 * (vendor.example) and the update catalog (dsp.example), which also serves the released package
 * file at its download path. www. hosts redirect to the bare host.
 */
package host;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class Servers {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static boolean started;
    /** The last EOL upload the mini display received and the headers that came with it. */
    private static byte[] eol = new byte[0];
    private static Map<String, String> seen = new TreeMap<>();
    /** The catalog's answer, or null while it has no release (404). */
    private static String catalog;
    /** The released package file, served as it is when asked at its download path. */
    private static File released;
    private static String download;
    private static KeyPair signer;

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        System.setProperty("dsploganalyzer.mini", "127.0.0.1");
        HttpServer mini = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mini.createContext("/", Servers::mini);
        mini.start();
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=vendor.example",
                "-ext", "SAN=dns:vendor.example,dns:www.vendor.example,dns:dsp.example,dns:www.dsp.example").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) { keys.load(input, PASSWORD); }
        store.delete();
        KeyManagerFactory owned = KeyManagerFactory.getInstance("SunX509");
        owned.init(keys, PASSWORD);
        TrustManagerFactory trusted = TrustManagerFactory.getInstance("PKIX");
        trusted.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(owned.getKeyManagers(), trusted.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer web = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        web.setHttpsConfigurator(new HttpsConfigurator(tls));
        web.createContext("/", Servers::web);
        web.start();
        signer = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    private static void mini(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (route.equals("POST /api/eol")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Map<String, String> headers = new TreeMap<>();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
                synchronized (Servers.class) { eol = body; seen = headers; }
                answer(exchange, 200, new JSONObject().put("received", body.length).toString());
            } else if (route.equals("GET /api/info")) {
                synchronized (Servers.class) {
                    answer(exchange, 200, new JSONObject().put("device", "WE mini display").put("eolBytes", eol.length).put("eolSha256", sha256(eol)).put("eolHeaders", new JSONObject(seen)).toString());
                }
            } else answer(exchange, 404, "");
        } catch (Exception error) {
            answer(exchange, 500, "");
        }
    }

    private static void web(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host.startsWith("www.")) {
            exchange.getResponseHeaders().set("Location", "https://" + host.substring(4) + exchange.getRequestURI());
            answer(exchange, 301, "");
        } else if (host.equals("vendor.example")) {
            // The access check: this stand-in grants access to no one.
            exchange.getResponseHeaders().set("X-OTA-Message", "Kein Zugang für dieses Gerät.");
            answer(exchange, 403, "{\"code\":\"forbidden\"}");
        } else {
            String release, path;
            File file;
            synchronized (Servers.class) { release = catalog; path = download; file = released; }
            if (exchange.getRequestURI().getPath().equals(path)) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
                return;
            }
            answer(exchange, release == null ? 404 : 200, release == null ? "" : release);
        }
    }

    /** Gives the catalog a release for this package file, signed with the catalog's own key. */
    static synchronized String release(File file, int build, String version) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String sha256 = sha256(bytes);
        released = file;
        download = "/we-dsp-analyzers/" + sha256 + ".apk";
        byte[] signed = new JSONObject().put("schema", 1).put("app", "analyzer").put("platform", "android").put("build", build).put("version", version)
                .put("size", bytes.length).put("sha256", sha256).toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(signed);
        catalog = new JSONObject().put("release", new JSONObject().put("signed", Base64.encodeToString(signed, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP)).put("url", "https://dsp.example" + download).put("notes", "")).toString();
        return "catalog offers build " + build + " (" + version + ", " + bytes.length + " bytes)";
    }
}
