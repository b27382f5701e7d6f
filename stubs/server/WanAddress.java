/* Stand-in for ipv4bot.whatismyipaddress.com: answers the caller's address (the WAN address). */
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class WanAddress {
    static void handle(HttpExchange ex) throws IOException {
        Stubs.reply(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress() + "\n");
    }
}
