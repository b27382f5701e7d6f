/*
 * Loopback stand-ins for the internet services the app calls (none can be reached here).
 * The hosts file stubs/hosts maps their names to 127.0.0.x; this program answers them:
 *  - http  :80  ipv4bot.whatismyipaddress.com  the caller's address (the WAN-address service)
 *  - https :443 ipinfo.io /<ip>/json           place and owner of an address, from ipinfo.txt
 * Run: java stubs/server/Stubs.java <data folder> <PKCS12 key store, password changeit>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]);
        Map<String, HttpHandler> http = new HashMap<>();
        http.put("ipv4bot.whatismyipaddress.com", Stubs::wanAddress);
        serve(HttpServer.create(new InetSocketAddress(80), 50), http);

        Map<String, HttpHandler> https = new HashMap<>();
        https.put("ipinfo.io", Stubs::ipInfo);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(443), 50);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[1])));
        serve(tls, https);
        System.out.println("ready");
    }

    static SSLContext sslContext(String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** One server for several host names: the Host header picks the handler. */
    static void serve(HttpServer server, Map<String, HttpHandler> byHost) {
        server.createContext("/", ex -> {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            HttpHandler h = byHost.get(host);
            try {
                if (h == null)
                    reply(ex, 404, "text/plain", "unknown host " + host);
                else
                    h.handle(ex);
            } catch (Exception e) {
                reply(ex, 500, "text/plain", e.toString());
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    static void wanAddress(HttpExchange ex) throws IOException {
        reply(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress() + "\n");
    }

    static long toLong(String ip) throws IOException {
        long v = 0;
        for (byte b : InetAddress.getByName(ip).getAddress())
            v = (v << 8) | (b & 0xff);
        return v;
    }

    static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":").append(kv[i + 1]);
        return sb.append("}").toString();
    }

    static String q(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /**
     * ipinfo.txt: "first-ip last-ip|hostname|city|region|country|org|lat,long", one range a line.
     * An address in no range gets "bogon": true, as the real service answers for private ranges.
     */
    static void ipInfo(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        if (parts.length < 3 || !parts[2].equals("json")) {
            reply(ex, 404, "application/json", json("error", q("Wrong ip")));
            return;
        }
        String ip = parts[1];
        long v = toLong(ip);
        List<String> table = Files.readAllLines(data.resolve("ipinfo.txt"));
        for (String line : table) {
            String[] f = line.split("\\|");
            String[] range = f[0].trim().split(" +");
            if (v >= toLong(range[0]) && v <= toLong(range[1])) {
                reply(ex, 200, "application/json", json("ip", q(ip), "hostname", q(f[1]), "city", q(f[2]),
                        "region", q(f[3]), "country", q(f[4]), "org", q(f[5]), "loc", q(f[6])));
                return;
            }
        }
        reply(ex, 200, "application/json", json("ip", q(ip), "bogon", "true"));
    }
}
