/* Stand-in for the servers the device talks to through the VPN capture: the echo service (RFC 862). */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

class Echo {
    /**
     * TCP: sends back every byte received and closes when the client has closed its side. UDP:
     * sends back each datagram, from the address it was sent to (one socket per address
     * 127.0.0.1-29, as a reply from another address is not taken as the answer).
     */
    static void start(int port) throws Exception {
        ServerSocket tcp = new ServerSocket(port);
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = tcp.accept();
                    new Thread(() -> copy(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        Selector udp = Selector.open();
        for (int i = 1; i < 30; i++)
            DatagramChannel.open().bind(new InetSocketAddress("127.0.0." + i, port)).configureBlocking(false).register(udp, SelectionKey.OP_READ);
        new Thread(() -> {
            ByteBuffer buf = ByteBuffer.allocate(65536);
            while (true) {
                try {
                    udp.select();
                    for (SelectionKey key : udp.selectedKeys()) {
                        DatagramChannel channel = (DatagramChannel) key.channel();
                        buf.clear();
                        SocketAddress from = channel.receive(buf);
                        buf.flip();
                        if (from != null)
                            channel.send(buf, from);
                    }
                    udp.selectedKeys().clear();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
    }

    private static void copy(Socket s) {
        try (Socket socket = s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; )
                out.write(buf, 0, n);
        } catch (Exception e) {
            // the client went away
        }
    }
}
