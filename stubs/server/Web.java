/*
 * Stand-in for the web sites the app GETs (the Web redirect test sites), over http (:80) and https
 * (:443, names in the certificate SAN of scripts/stubs.sh). web.txt holds "host path code
 * [location]" lines; a listed host and path is answered with that code (and Location header, as
 * written: absolute or relative), anything else on a listed host with 404.
 */
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

class Web {
    static Set<String> hosts() throws IOException {
        Set<String> hosts = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Stubs.data.resolve("web.txt")))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                hosts.add(line.trim().split(" +")[0]);
        return hosts;
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        for (String line : Files.readAllLines(Stubs.data.resolve("web.txt"))) {
            String[] f = line.trim().split(" +");
            if (f.length < 3 || !f[0].equals(host) || !f[1].equals(path))
                continue;
            if (f.length > 3)
                ex.getResponseHeaders().set("Location", f[3]);
            Stubs.reply(ex, Integer.parseInt(f[2]), "text/html", "<html><body>" + host + path + "</body></html>\n");
            return;
        }
        Stubs.reply(ex, 404, "text/html", "<html><body>not found: " + host + path + "</body></html>\n");
    }
}
