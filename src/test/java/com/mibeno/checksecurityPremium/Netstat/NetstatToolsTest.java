/*
 * Tests NetstatTools against the connection tables of the machine running the tests. Real loopback
 * sockets are opened with NIO channels, and the rows returned by getConnections are then searched
 * by protocol prefix, local address, port and state. The first test checks how addresses, ports
 * and TCP states of IPv4 and IPv6 rows are read, including state changes as the sockets close. The
 * second test loads the malware and C&C lists through Malware_and_CC, connects to two loopback
 * addresses, and checks what searchNetstatIssues records.
 */
package com.mibeno.checksecurityPremium.Netstat;

import android.os.Looper;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetstatToolsTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own tools.
     */
    private final NetstatTools tools = new NetstatTools(RuntimeEnvironment.getApplication());

    /** The row of this machine's tables with that protocol prefix, local address:port and state. */
    private NetstatTools.Connection find(String prot, String src, int spt, String status) {
        // Calls getConnections again on every call, which is what lets waitFor see the state
        // change. Status is compared with status.equals, so a row with a null status does not
        // throw, but prot, src and spt must not be null.
        for (NetstatTools.Connection c : tools.getConnections())
            if (c.prot.startsWith(prot) && c.src.equals(src) && c.spt.equals(String.valueOf(spt)) && status.equals(c.status))
                return c;
        return null;
    }

    /**
     * Up to 100 polls 50 ms apart, then one last lookup that returns null if the row never
     * appeared.
     */
    private NetstatTools.Connection waitFor(String prot, String src, int spt, String status) throws InterruptedException {
        for (int i = 0; i < 100 && find(prot, src, spt, status) == null; i++)
            Thread.sleep(50);
        return find(prot, src, spt, status);
    }

    @Test
    public void procNetTablesGiveAddressesPortsAndStates() throws Exception {
        // The server is IPv4 and the client IPv6, so the client side of the connection is expected
        // in the IPv6 table and the server side in the IPv4 table. Port 0 asks for any free port.
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.INET);
             SocketChannel client = SocketChannel.open(StandardProtocolFamily.INET6);
             DatagramChannel udp = DatagramChannel.open(StandardProtocolFamily.INET)) {
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            int port = server.socket().getLocalPort();
            // The IPv4-mapped address lets the IPv6 socket reach the IPv4 listener.
            client.connect(new InetSocketAddress("::ffff:127.0.0.1", port));
            int cport = client.socket().getLocalPort();
            // Kept so that the server side can be closed first further down.
            SocketChannel accepted = server.accept();
            udp.bind(new InetSocketAddress("127.0.0.1", 0));

            // IPv4 tables: little-endian hex addresses, hex ports, state codes
            NetstatTools.Connection listen = find("IPv4 TCP", "127.0.0.1", port, "LISTEN");
            assertEquals("0.0.0.0", listen.dst);
            assertEquals("0", listen.dpt);
            assertEquals(String.valueOf(cport), find("IPv4 TCP", "127.0.0.1", port, "ESTABLISHED").dpt);
            // A bound, unconnected UDP socket is listed with state CLOSE.
            assertNotNull(find("IPv4 UDP", "127.0.0.1", udp.socket().getLocalPort(), "CLOSE"));
            // IPv6 tables: an IPv4-mapped address (::ffff:127.0.0.1) reads as its IPv4 address
            NetstatTools.Connection out = find("IPv6 TCP", "127.0.0.1", cport, "ESTABLISHED");
            assertEquals("127.0.0.1", out.dst);
            assertEquals(String.valueOf(port), out.dpt);
            assertTrue(out.uid.matches("\\d+"));

            accepted.close();   // the side that closes first waits in FIN_WAIT2, its peer in CLOSE_WAIT
            assertNotNull(waitFor("IPv6 TCP", "127.0.0.1", cport, "CLOSE_WAIT"));
            assertNotNull(find("IPv4 TCP", "127.0.0.1", port, "FIN_WAIT2"));
            // Once the second side closes, the side that closed first moves on to TIME_WAIT.
            client.close();
            assertNotNull(waitFor("IPv4 TCP", "127.0.0.1", port, "TIME_WAIT"));
        }
    }

    @Test
    public void aCcHitBeforeAMalwareHitStillGivesTheNewThreat() throws Exception {
        // The lists are loaded asynchronously. The loop idles the main looper for at most about 5
        // s until the current C&C count is non-zero, and it goes on even if that never happens.
        new Malware_and_CC().passContextforMalware(RuntimeEnvironment.getApplication());
        new Malware_and_CC.ReadFilesMalware().execute();
        for (int i = 0; i < 100 && new Malware_and_CC().getCurr_cc() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Removes the stored threats history, so the run starts without any record of these
        // addresses.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), GlobalData.threatsHistory).delete();
        // the C&C 127.0.0.4 in the IPv4 table, read before the IPv6 one that holds the malware 127.0.0.2
        try (ServerSocketChannel cc = ServerSocketChannel.open(StandardProtocolFamily.INET);
             ServerSocketChannel malware = ServerSocketChannel.open(StandardProtocolFamily.INET);
             SocketChannel toCc = SocketChannel.open(StandardProtocolFamily.INET);
             SocketChannel toMalware = SocketChannel.open(StandardProtocolFamily.INET6)) {
            cc.bind(new InetSocketAddress("127.0.0.4", 0));
            malware.bind(new InetSocketAddress("127.0.0.2", 0));
            toCc.bind(new InetSocketAddress("127.0.0.1", 0));
            toCc.connect(cc.getLocalAddress());
            toMalware.bind(new InetSocketAddress("::ffff:127.0.0.1", 0));
            toMalware.connect(new InetSocketAddress("::ffff:127.0.0.2", malware.socket().getLocalPort()));
            tools.getConnections();
            tools.searchNetstatIssues();
            // The earlier C&C hit leaves malware slot 0 empty, while the malware address is still
            // reported as the new threat.
            assertNull(tools.getMalwareIP()[0]);
            assertEquals("127.0.0.2", tools.getNewThreatDetected());
        }
    }
}
