/* Stand-in for ipinfo.io: place and owner of an address, from the table ipinfo.txt. */
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

class IpInfo {
    /**
     * ipinfo.txt: "first-ip last-ip|hostname|city|region|country|org|lat,long", one range a line.
     * An address in no range gets "bogon": true, as the real service answers for private ranges.
     */
    static void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        if (parts.length < 3 || !parts[2].equals("json")) {
            Stubs.reply(ex, 404, "application/json", Stubs.json("error", Stubs.q("Wrong ip")));
            return;
        }
        String ip = parts[1];
        long v = Stubs.toLong(ip);
        List<String> table = Files.readAllLines(Stubs.data.resolve("ipinfo.txt"));
        for (String line : table) {
            String[] f = line.split("\\|");
            String[] range = f[0].trim().split(" +");
            if (v >= Stubs.toLong(range[0]) && v <= Stubs.toLong(range[1])) {
                Stubs.reply(ex, 200, "application/json", Stubs.json("ip", Stubs.q(ip), "hostname", Stubs.q(f[1]), "city", Stubs.q(f[2]),
                        "region", Stubs.q(f[3]), "country", Stubs.q(f[4]), "org", Stubs.q(f[5]), "loc", Stubs.q(f[6])));
                return;
            }
        }
        Stubs.reply(ex, 200, "application/json", Stubs.json("ip", Stubs.q(ip), "bogon", "true"));
    }
}
