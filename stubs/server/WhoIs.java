/* Stand-in for whois.internic.net (TCP 43): answers "=domain" queries from the table whois.txt. */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class WhoIs {
    /** whois.txt: "domain|registrar|creation date|name servers", one domain a line. */
    static void start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> answer(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static void answer(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(5000);
            String query = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String domain = query == null ? "" : query.trim().replaceFirst("^=", "").toUpperCase();
            StringBuilder sb = new StringBuilder();
            for (String line : Files.readAllLines(Stubs.data.resolve("whois.txt"))) {
                String[] f = line.split("\\|");
                if (f.length < 4 || !f[0].equalsIgnoreCase(domain))
                    continue;
                // Only these four kinds of lines are written, unlike the real whois.internic.net,
                // whose answer also holds further fields, such as the expiry date, and a closing
                // notice.
                sb.append("   Domain Name: ").append(domain).append("\r\n");
                sb.append("   Registrar: ").append(f[1]).append("\r\n");
                sb.append("   Creation Date: ").append(f[2]).append("\r\n");
                for (String ns : f[3].trim().split(" +"))
                    sb.append("   Name Server: ").append(ns).append("\r\n");
            }
            if (sb.length() == 0)
                sb.append("No match for \"").append(domain).append("\".\r\n");
            c.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the client went away: nothing to answer
        }
    }
}
