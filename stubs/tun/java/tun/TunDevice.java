/*
 * Stand-in for the tun device and for the device's own network stack behind it. A tun hands the
 * VPN service one IP packet per read and takes one per write: here it is a connected pair of
 * loopback UDP sockets, which keeps packet boundaries. The service gets one end as its descriptor,
 * non-blocking like Android's; the device side writes real IPv4 packets into the other end and
 * reads what the service writes back, as the kernel would: TCP connections (handshake, data both
 * ways, close) and UDP datagrams from the tun's address to servers on 127.0.0.x. Replies whose
 * length or checksums are wrong fail the exchange. On the test class path only.
 */
package tun;

import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.Random;

public class TunDevice {
    public static final int TCP = 6, UDP = 17;
    public static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;
    private static final int TIMEOUT = 10000, SEGMENT = 1000;

    /** The tun's address, as the service gave it to the Builder: the source of the device's packets. */
    static volatile String address = "127.0.0.1";
    private static DatagramSocket device;
    private static int identification;

    static ParcelFileDescriptor open() {
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            DatagramChannel service = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
            DatagramSocket side = new DatagramSocket(new InetSocketAddress(lo, 0));
            side.connect(service.getLocalAddress());
            service.connect(side.getLocalSocketAddress());
            service.configureBlocking(false);
            side.setSoTimeout(TIMEOUT);
            if (device != null)
                device.close();
            device = side;
            return new Descriptor(service);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service's end: its file descriptor is the socket's, closing it closes the socket. */
    private static class Descriptor extends ParcelFileDescriptor {
        private final DatagramChannel channel;

        Descriptor(DatagramChannel channel) {
            super((ParcelFileDescriptor) null);
            this.channel = channel;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            try {
                Field fd = channel.getClass().getDeclaredField("fd");
                fd.setAccessible(true);
                return (FileDescriptor) fd.get(channel);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }

    /** A TCP connection of the device from the tun's address and port sport: SYN, SYN-ACK, ACK. */
    public static Connection connect(String server, int port, int sport) throws IOException {
        return new Connection(server, port, sport, true);
    }

    /** Only the SYN that opens a connection from the tun's address and port sport. */
    public static void syn(String server, int port, int sport) throws IOException {
        new Connection(server, port, sport, false);
    }

    /** One datagram from the tun's address and port sport, and the payload of the server's reply. */
    public static byte[] udp(String server, int port, int sport, byte[] data) throws IOException {
        byte[] src = ip(address), dst = ip(server);
        ByteBuffer u = ByteBuffer.allocate(8 + data.length);
        u.putShort((short) sport).putShort((short) port).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        int sum = checksum(u.array(), 0, u.capacity(), pseudo(src, dst, UDP, u.capacity()));
        u.putShort(6, (short) (sum == 0 ? 0xFFFF : sum));
        send(ipv4(src, dst, UDP, u.array()));
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            ByteBuffer p = receive(src);
            int u0 = (p.get(0) & 0x0F) * 4;
            if (p.get(9) == UDP && Arrays.equals(source(p), dst) && p.getShort(u0) == (short) port && p.getShort(u0 + 2) == (short) sport)
                return Arrays.copyOfRange(p.array(), p.arrayOffset() + u0 + 8, p.arrayOffset() + p.limit());
        }
        throw new SocketTimeoutException("no UDP answer through the tun");
    }

    public static class Connection {
        private final byte[] local, remote;
        private final int sport, dport;
        private final long iss = new Random().nextInt() & 0xFFFFFFFFL;
        private long sndUna, sndNxt, rcvNxt;
        private boolean established, finReceived;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        private Connection(String server, int port, int sport, boolean handshake) throws IOException {
            local = ip(address);
            remote = ip(server);
            this.sport = sport;
            dport = port;
            sndUna = iss;
            sndNxt = (iss + 1) & 0xFFFFFFFFL;
            segment(iss, SYN, new byte[0]);
            if (!handshake)
                return;
            await(() -> established);
            segment(sndNxt, ACK, new byte[0]);
        }

        /**
         * Sends data, one segment at a time from the last byte the other side acknowledged, then
         * FIN; returns what the server sent until its own FIN.
         */
        public byte[] exchange(byte[] data) throws IOException {
            long first = sndNxt;
            while (((sndUna - first) & 0xFFFFFFFFL) < data.length) {
                int off = (int) ((sndUna - first) & 0xFFFFFFFFL);
                final long before = sndUna;
                byte[] part = Arrays.copyOfRange(data, off, Math.min(data.length, off + SEGMENT));
                sndNxt = (sndUna + part.length) & 0xFFFFFFFFL;
                segment(sndUna, PSH | ACK, part);
                await(() -> sndUna != before);
            }
            segment(sndNxt, FIN | ACK, new byte[0]);
            sndNxt = (sndNxt + 1) & 0xFFFFFFFFL;
            await(() -> sndUna == sndNxt && finReceived);
            return received.toByteArray();
        }

        public void reset() throws IOException {
            segment(sndNxt, RST, new byte[0]);
        }

        private void segment(long seq, int flags, byte[] payload) throws IOException {
            ByteBuffer t = ByteBuffer.allocate(20 + payload.length);
            t.putShort((short) sport).putShort((short) dport).putInt((int) seq).putInt((flags & ACK) != 0 ? (int) rcvNxt : 0)
                    .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putShort((short) 0).putShort((short) 0).put(payload);
            t.putShort(16, (short) checksum(t.array(), 0, t.capacity(), pseudo(local, remote, TCP, t.capacity())));
            send(ipv4(local, remote, TCP, t.array()));
        }

        private void await(Condition done) throws IOException {
            long end = System.currentTimeMillis() + TIMEOUT;
            while (!done.holds()) {
                if (System.currentTimeMillis() > end)
                    throw new SocketTimeoutException("no TCP answer through the tun");
                handle(receive(local));
            }
        }

        private void handle(ByteBuffer p) throws IOException {
            int t = (p.get(0) & 0x0F) * 4;
            if (p.get(9) != TCP || !Arrays.equals(source(p), remote) || p.getShort(t) != (short) dport || p.getShort(t + 2) != (short) sport)
                return;
            long seq = p.getInt(t + 4) & 0xFFFFFFFFL, ack = p.getInt(t + 8) & 0xFFFFFFFFL;
            int flags = p.get(t + 13), data = t + ((p.get(t + 12) >> 4) & 0x0F) * 4;
            if ((flags & RST) != 0)
                throw new IOException("connection reset through the tun");
            if ((flags & SYN) != 0) {
                if ((flags & ACK) != 0 && ack == sndNxt && !established) {
                    established = true;
                    sndUna = ack;
                    rcvNxt = (seq + 1) & 0xFFFFFFFFL;
                }
                return;
            }
            if ((flags & ACK) != 0 && (int) (ack - sndUna) > 0 && (int) (ack - sndNxt) <= 0)
                sndUna = ack;
            int length = p.limit() - data;
            if (length == 0 && (flags & FIN) == 0)
                return;
            if (seq == rcvNxt && !finReceived) {
                received.write(p.array(), p.arrayOffset() + data, length);
                rcvNxt = (rcvNxt + length) & 0xFFFFFFFFL;
                if ((flags & FIN) != 0) {
                    rcvNxt = (rcvNxt + 1) & 0xFFFFFFFFL;
                    finReceived = true;
                }
            }
            segment(sndNxt, ACK, new byte[0]);
        }
    }

    private interface Condition {
        boolean holds();
    }

    private static void send(byte[] packet) throws IOException {
        device.send(new DatagramPacket(packet, packet.length));
    }

    /** The next packet for the device (to), whole and with correct checksums; others are skipped. */
    private static ByteBuffer receive(byte[] to) throws IOException {
        byte[] buf = new byte[65536];
        DatagramPacket d = new DatagramPacket(buf, buf.length);
        device.receive(d);
        ByteBuffer p = ByteBuffer.wrap(buf, 0, d.getLength()).slice();
        int ihl = (p.get(0) & 0x0F) * 4, total = p.getShort(2) & 0xFFFF;
        if ((p.get(0) >> 4) != 4 || ihl < 20 || total != d.getLength())
            throw new IOException("not one whole IPv4 packet: " + d.getLength() + " bytes, total length " + total);
        if (checksum(buf, 0, ihl, 0) != 0)
            throw new IOException("wrong IPv4 header checksum");
        byte[] dst = Arrays.copyOfRange(buf, 16, 20);
        if (checksum(buf, ihl, total - ihl, pseudo(source(p), dst, p.get(9) & 0xFF, total - ihl)) != 0)
            throw new IOException("wrong TCP/UDP checksum");
        return Arrays.equals(dst, to) ? p : receive(to);
    }

    private static byte[] source(ByteBuffer p) {
        return Arrays.copyOfRange(p.array(), p.arrayOffset() + 12, p.arrayOffset() + 16);
    }

    private static byte[] ipv4(byte[] src, byte[] dst, int protocol, byte[] transport) {
        ByteBuffer b = ByteBuffer.allocate(20 + transport.length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) b.capacity()).putShort((short) ++identification).putShort((short) 0x4000)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(src).put(dst).put(transport);
        b.putShort(10, (short) checksum(b.array(), 0, 20, 0));
        return b.array();
    }

    private static long pseudo(byte[] src, byte[] dst, int protocol, int length) {
        return word(src, 0) + word(src, 2) + word(dst, 0) + word(dst, 2) + protocol + length;
    }

    private static int word(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (i + 1 < b.length ? b[i + 1] & 0xFF : 0);
    }

    /** One's complement of the one's complement sum of the 16-bit words; 0 over a checked range. */
    private static int checksum(byte[] b, int offset, int length, long sum) {
        for (int i = offset; i < offset + length; i += 2)
            sum += i + 1 < offset + length ? word(b, i) : (b[i] & 0xFF) << 8;
        while ((sum >> 16) != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    private static byte[] ip(String address) throws IOException {
        return InetAddress.getByName(address).getAddress();
    }
}
