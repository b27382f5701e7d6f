/* Stand-in for haveibeenpwned.com: the breaches of an account, from the table pwned.txt. */
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;

class Pwned {
    /**
     * pwned.txt: "account|Title|Description", one breach a line. /api/v2/breachedaccount/<account>
     * answers the account's breaches as a JSON array of {Title, Description}, 404 when it has none.
     */
    static void handle(HttpExchange ex) throws IOException {
        String prefix = "/api/v2/breachedaccount/";
        String path = ex.getRequestURI().getPath();
        String account = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(Stubs.data.resolve("pwned.txt"))) {
            String[] f = line.split("\\|", 3);
            if (f.length == 3 && f[0].equalsIgnoreCase(account))
                sb.append(sb.length() == 0 ? "" : ",").append(Stubs.json("Title", Stubs.q(f[1]), "Description", Stubs.q(f[2])));
        }
        if (sb.length() == 0)
            Stubs.reply(ex, 404, "application/json", "");
        else
            Stubs.reply(ex, 200, "application/json", "[" + sb + "]");
    }
}
