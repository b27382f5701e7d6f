/*
 * One IPv4 packet as it travels through the tun interface. The constructor parses the IPv4 header
 * and, for TCP and UDP, the transport header of the packet that starts at the buffer's position;
 * it reads with absolute gets only, so the buffer's position and limit are left as they were and
 * the same buffer can still be written out whole. buildTCP and buildUDP do the reverse for the
 * input workers: they write the IPv4 and TCP/UDP headers, with checksums, in front of a payload
 * already stored after them, so the buffer holds a complete packet back to the device.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class Packet {

    public static final int IP4_HEADER_SIZE = 20;
    public static final int TCP_HEADER_SIZE = 20;
    public static final int UDP_HEADER_SIZE = 8;
    /**
     * Where the input workers put the data they read from a socket: right after a 20-byte IPv4
     * header and a 20-byte TCP header or an 8-byte UDP header.
     */
    public static final int TCP_PAYLOAD_OFFSET = IP4_HEADER_SIZE + TCP_HEADER_SIZE;
    public static final int UDP_PAYLOAD_OFFSET = IP4_HEADER_SIZE + UDP_HEADER_SIZE;

    private static final int PROTOCOL_TCP = 6;
    private static final int PROTOCOL_UDP = 17;
    /**
     * Maximum segment size announced in the SYN-ACK sent to the device (MTU 1500 - 40).
     */
    static final int MAX_SEGMENT_SIZE = 1460;

    /**
     * Identification field of the packets built here; only needs to differ between packets.
     */
    private static AtomicInteger identification = new AtomicInteger();

    /**
     * Null when the buffer does not start with an IPv4 header; then isTCP and isUDP are false.
     */
    public IP4Header ip4Header;
    /**
     * Set only when isTCP is true (tcpHeader) or isUDP is true (udpHeader).
     */
    public TCPHeader tcpHeader;
    public UDPHeader udpHeader;
    /**
     * The buffer the packet was parsed from; whoever consumes the packet releases it to the pool.
     */
    public ByteBuffer backingBuffer;

    private boolean isTCP;
    private boolean isUDP;
    /**
     * Absolute index and length of the data after the transport header in backingBuffer.
     */
    private int payloadOffset;
    private int payloadSize;

    /**
     * Malformed, truncated or fragmented packets are not rejected with an exception: they are
     * parsed as far as possible and reported as neither TCP nor UDP.
     */
    public Packet(ByteBuffer buffer) throws UnknownHostException {
        this.backingBuffer = buffer;
        int start = buffer.position();
        int available = buffer.limit() - start;

        if (available < IP4_HEADER_SIZE)
            return;
        int versionAndIHL = buffer.get(start) & 0xFF;
        if ((versionAndIHL >> 4) != 4)
            return;

        IP4Header ip = new IP4Header();
        ip.headerLength = (versionAndIHL & 0x0F) * 4;
        ip.totalLength = buffer.getShort(start + 2) & 0xFFFF;
        ip.protocol = buffer.get(start + 9) & 0xFF;
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++)
            address[i] = buffer.get(start + 12 + i);
        ip.sourceAddress = InetAddress.getByAddress(address);
        address = new byte[4];
        for (int i = 0; i < 4; i++)
            address[i] = buffer.get(start + 16 + i);
        ip.destinationAddress = InetAddress.getByAddress(address);
        this.ip4Header = ip;

        // Anything but the first fragment carries no transport header.
        int fragmentOffset = buffer.getShort(start + 6) & 0x1FFF;
        if (ip.headerLength < IP4_HEADER_SIZE || fragmentOffset != 0)
            return;
        // The total length is trusted only when the buffer really holds that many bytes.
        int packetLength = ip.totalLength;
        if (packetLength < ip.headerLength || packetLength > available)
            packetLength = available;
        int transport = start + ip.headerLength;
        int end = start + packetLength;

        if (ip.protocol == PROTOCOL_TCP && end - transport >= TCP_HEADER_SIZE) {
            TCPHeader tcp = new TCPHeader();
            tcp.sourcePort = buffer.getShort(transport) & 0xFFFF;
            tcp.destinationPort = buffer.getShort(transport + 2) & 0xFFFF;
            tcp.sequenceNumber = buffer.getInt(transport + 4) & 0xFFFFFFFFL;
            tcp.acknowledgementNumber = buffer.getInt(transport + 8) & 0xFFFFFFFFL;
            tcp.headerLength = ((buffer.get(transport + 12) & 0xF0) >> 4) * 4;
            tcp.flags = buffer.get(transport + 13) & 0xFF;
            tcp.window = buffer.getShort(transport + 14) & 0xFFFF;
            if (tcp.headerLength < TCP_HEADER_SIZE || transport + tcp.headerLength > end)
                return;
            this.tcpHeader = tcp;
            this.payloadOffset = transport + tcp.headerLength;
            this.payloadSize = end - payloadOffset;
            this.isTCP = true;
        } else if (ip.protocol == PROTOCOL_UDP && end - transport >= UDP_HEADER_SIZE) {
            UDPHeader udp = new UDPHeader();
            udp.sourcePort = buffer.getShort(transport) & 0xFFFF;
            udp.destinationPort = buffer.getShort(transport + 2) & 0xFFFF;
            udp.length = buffer.getShort(transport + 4) & 0xFFFF;
            this.udpHeader = udp;
            this.payloadOffset = transport + UDP_HEADER_SIZE;
            this.payloadSize = end - payloadOffset;
            if (udp.length >= UDP_HEADER_SIZE && udp.length - UDP_HEADER_SIZE < payloadSize)
                this.payloadSize = udp.length - UDP_HEADER_SIZE;
            this.isUDP = true;
        }
    }

    public boolean isTCP() {
        return isTCP;
    }

    public boolean isUDP() {
        return isUDP;
    }

    /**
     * A view of the data after the TCP or UDP header, from its position to its limit; reading it
     * does not move backingBuffer.
     */
    public ByteBuffer getPayload() {
        ByteBuffer payload = backingBuffer.duplicate();
        ((Buffer) payload).limit(payloadOffset + payloadSize);
        ((Buffer) payload).position(payloadOffset);
        return payload;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    /**
     * Writes the IPv4 and TCP headers of a segment from source to destination at index 0 of
     * buffer, in front of payloadSize bytes already stored at TCP_PAYLOAD_OFFSET, and leaves
     * the position after the packet. A SYN carries no payload and announces MAX_SEGMENT_SIZE in an
     * option, so its TCP header is 24 bytes long.
     */
    static void buildTCP(ByteBuffer buffer, InetAddress source, int sourcePort, InetAddress destination, int destinationPort,
                         long sequenceNumber, long acknowledgementNumber, int flags, int window, int payloadSize) {
        int tcpHeaderLength = TCP_HEADER_SIZE;
        if ((flags & TCPHeader.SYN) != 0) {
            tcpHeaderLength += 4;
            payloadSize = 0;
        }
        int tcpLength = tcpHeaderLength + payloadSize;
        ((Buffer) buffer).limit(buffer.capacity());
        putIP4Header(buffer, source, destination, PROTOCOL_TCP, IP4_HEADER_SIZE + tcpLength);

        int t = IP4_HEADER_SIZE;
        buffer.putShort(t, (short) sourcePort);
        buffer.putShort(t + 2, (short) destinationPort);
        buffer.putInt(t + 4, (int) sequenceNumber);
        buffer.putInt(t + 8, (int) acknowledgementNumber);
        buffer.put(t + 12, (byte) ((tcpHeaderLength / 4) << 4));
        buffer.put(t + 13, (byte) flags);
        buffer.putShort(t + 14, (short) window);
        buffer.putShort(t + 16, (short) 0);
        buffer.putShort(t + 18, (short) 0);
        if ((flags & TCPHeader.SYN) != 0) {
            buffer.put(t + 20, (byte) 2);
            buffer.put(t + 21, (byte) 4);
            buffer.putShort(t + 22, (short) MAX_SEGMENT_SIZE);
        }
        long pseudo = pseudoHeaderSum(source, destination, PROTOCOL_TCP, tcpLength);
        buffer.putShort(t + 16, (short) checksum(buffer, t, tcpLength, pseudo));

        ((Buffer) buffer).position(IP4_HEADER_SIZE + tcpLength);
    }

    /**
     * Same as buildTCP for a datagram whose payloadSize bytes are already stored at
     * UDP_PAYLOAD_OFFSET.
     */
    static void buildUDP(ByteBuffer buffer, InetAddress source, int sourcePort, InetAddress destination, int destinationPort,
                         int payloadSize) {
        int udpLength = UDP_HEADER_SIZE + payloadSize;
        ((Buffer) buffer).limit(buffer.capacity());
        putIP4Header(buffer, source, destination, PROTOCOL_UDP, IP4_HEADER_SIZE + udpLength);

        int u = IP4_HEADER_SIZE;
        buffer.putShort(u, (short) sourcePort);
        buffer.putShort(u + 2, (short) destinationPort);
        buffer.putShort(u + 4, (short) udpLength);
        buffer.putShort(u + 6, (short) 0);
        long pseudo = pseudoHeaderSum(source, destination, PROTOCOL_UDP, udpLength);
        int sum = checksum(buffer, u, udpLength, pseudo);
        // A computed 0 is sent as 0xFFFF, because 0 means "no checksum" in UDP.
        buffer.putShort(u + 6, (short) (sum == 0 ? 0xFFFF : sum));

        ((Buffer) buffer).position(IP4_HEADER_SIZE + udpLength);
    }

    /**
     * A 20-byte header without options: don't-fragment set, TTL 64.
     */
    private static void putIP4Header(ByteBuffer buffer, InetAddress source, InetAddress destination, int protocol, int totalLength) {
        buffer.put(0, (byte) 0x45);
        buffer.put(1, (byte) 0);
        buffer.putShort(2, (short) totalLength);
        buffer.putShort(4, (short) identification.incrementAndGet());
        buffer.putShort(6, (short) 0x4000);
        buffer.put(8, (byte) 64);
        buffer.put(9, (byte) protocol);
        buffer.putShort(10, (short) 0);
        byte[] src = source.getAddress();
        byte[] dst = destination.getAddress();
        for (int i = 0; i < 4; i++) {
            buffer.put(12 + i, src[i]);
            buffer.put(16 + i, dst[i]);
        }
        buffer.putShort(10, (short) checksum(buffer, 0, IP4_HEADER_SIZE, 0));
    }

    private static long pseudoHeaderSum(InetAddress source, InetAddress destination, int protocol, int length) {
        byte[] src = source.getAddress();
        byte[] dst = destination.getAddress();
        long sum = 0;
        for (int i = 0; i < 4; i += 2) {
            sum += ((src[i] & 0xFF) << 8) | (src[i + 1] & 0xFF);
            sum += ((dst[i] & 0xFF) << 8) | (dst[i + 1] & 0xFF);
        }
        sum += protocol;
        sum += length;
        return sum;
    }

    /**
     * Internet checksum (one's complement of the one's complement sum of 16-bit words) of length
     * bytes from offset, starting from the partial sum initial.
     */
    private static int checksum(ByteBuffer buffer, int offset, int length, long initial) {
        long sum = initial;
        int i = offset;
        while (length > 1) {
            sum += ((buffer.get(i) & 0xFF) << 8) | (buffer.get(i + 1) & 0xFF);
            i += 2;
            length -= 2;
        }
        if (length > 0)
            sum += (buffer.get(i) & 0xFF) << 8;
        while ((sum >> 16) != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    public static class IP4Header {
        /**
         * Built from the 4 address bytes without a host name, so String.valueOf gives "/a.b.c.d".
         */
        public InetAddress sourceAddress;
        public InetAddress destinationAddress;
        public int headerLength;
        public int totalLength;
        public int protocol;
    }

    public static class TCPHeader {
        public static final int FIN = 0x01;
        public static final int SYN = 0x02;
        public static final int RST = 0x04;
        public static final int PSH = 0x08;
        public static final int ACK = 0x10;

        public int sourcePort;
        public int destinationPort;
        /**
         * Unsigned 32-bit values kept in a long.
         */
        public long sequenceNumber;
        public long acknowledgementNumber;
        public int headerLength;
        public int flags;
        public int window;

        public boolean isFIN() {
            return (flags & FIN) == FIN;
        }

        public boolean isSYN() {
            return (flags & SYN) == SYN;
        }

        public boolean isRST() {
            return (flags & RST) == RST;
        }

        public boolean isACK() {
            return (flags & ACK) == ACK;
        }
    }

    public static class UDPHeader {
        public int sourcePort;
        public int destinationPort;
        public int length;
    }
}
