/*
 * Loopback stand-ins for the internet services the app calls (none can be reached here).
 * stubs/hosts maps their names to 127.0.0.x; this program serves them, one class a service:
 *  - http  :80  ipv4bot.whatismyipaddress.com  WanAddress: the caller's address
 *  - https :443 ipinfo.io                      IpInfo: /<ip>/json from ipinfo.txt
 *  - http :8080 ipv4.download.thinkbroadband.com Download: /5MB.zip, /20MB.zip
 *  - tcp   :43  whois.internic.net             WhoIs: "=domain" queries from whois.txt
 *  - https :443 haveibeenpwned.com             Pwned: /api/v2/breachedaccount/<email> from pwned.txt
 *  - http  :80, https :443 the hosts in web.txt Web: pages and answer codes from web.txt
 *  - tcp/udp :7  the servers behind the VPN capture  Echo: sends back what it receives
 *  - http  :80  www.orange.fr                  Upload: takes the speed test's upload POSTs
 * Built and run by scripts/stubs.sh: Stubs <data folder> <PKCS12 key store, password changeit>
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]);
        Map<String, HttpHandler> http = new HashMap<>();
        http.put("ipv4bot.whatismyipaddress.com", WanAddress::handle);
        for (String host : Web.hosts()) http.put(host, Web::handle);
        http.put("www.orange.fr", Upload::handle);
        serve(HttpServer.create(new InetSocketAddress(80), 50), http);

        Map<String, HttpHandler> https = new HashMap<>();
        https.put("ipinfo.io", IpInfo::handle);
        https.put("haveibeenpwned.com", Pwned::handle);
        for (String host : Web.hosts()) https.put(host, Web::handle);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(443), 50);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[1])));
        serve(tls, https);
        serve(HttpServer.create(new InetSocketAddress(8080), 50), Map.of("ipv4.download.thinkbroadband.com", Download::handle));
        WhoIs.start(43);
        Echo.start(7);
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

}
