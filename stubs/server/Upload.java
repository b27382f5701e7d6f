/* Stand-in for www.orange.fr, the speed test's upload target: takes a POST body and answers its size. */
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;

class Upload {
    static void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            Stubs.reply(ex, 405, "text/plain", "POST only");
            return;
        }
        long n = 0;
        byte[] b = new byte[64 * 1024];
        try (InputStream in = ex.getRequestBody()) {
            for (int r; (r = in.read(b)) != -1; )
                n += r;
        }
        Stubs.reply(ex, 200, "text/plain", n + " bytes received\n");
    }
}
