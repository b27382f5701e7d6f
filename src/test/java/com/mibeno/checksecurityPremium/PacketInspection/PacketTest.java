/*
 * Unit tests for Packet's parsing of raw IPv4 buffers and for its building of TCP and UDP replies,
 * with no Android or network involved. packet() lays out a 20-byte IPv4 header from A to B around
 * hand-written transport bytes. The parse tests check which transport header Packet decodes and
 * how much payload it reports. The build tests let buildTCP and buildUDP fill a fresh buffer,
 * verify both checksums with sum(), then parse the result back through Packet.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import org.junit.Test;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PacketTest {

    /**
     * Fixed source and destination for every built packet; their four bytes each land at header
     * offsets 12 to 19, which sum() reads as the pseudo header.
     */
    private static final InetAddress A = address(10, 0, 0, 1), B = address(203, 0, 113, 200);

    private static InetAddress address(int... b) {
        try {
            // Only the first four arguments are read, so every call passes an IPv4 address; the
            // checked exception getByAddress declares becomes a test failure.
            return InetAddress.getByAddress(new byte[]{(byte) b[0], (byte) b[1], (byte) b[2], (byte) b[3]});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A flipped buffer holding an IPv4 header (checksum left 0) and the given transport bytes. */
    private static ByteBuffer packet(int protocol, int fragment, byte... transport) {
        ByteBuffer b = ByteBuffer.allocate(20 + transport.length);
        // 0x45 is version 4 with a five-word header; then come total length (the whole buffer),
        // identification 1, the flags and fragment field as given, TTL 64 and the protocol number,
        // so a test varies only those fields.
        b.put((byte) 0x45).put((byte) 0).putShort((short) b.capacity()).putShort((short) 1).putShort((short) fragment)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(A.getAddress()).put(B.getAddress()).put(transport);
        // Flip leaves position 0 and the limit at the end, the shape of a received packet.
        b.flip();
        return b;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    /** The one's complement sum of a range, with the pseudo header when protocol is not 0: 0xFFFF when its checksum is right. */
    private static int sum(ByteBuffer b, int from, int to, int protocol) {
        // A long accumulator lets carries pile up above 16 bits until the folding loop below.
        long s = 0;
        // Pseudo header: the source and destination address words at offsets 12 to 19.
        if (protocol != 0)
            for (int i = 12; i < 20; i += 2)
                s += b.getShort(i) & 0xFFFF;
        // Protocol and transport length complete the pseudo header; the IPv4 header check
        // (protocol 0) adds neither.
        s += protocol + (protocol != 0 ? to - from : 0);
        for (int i = from; i < to; i += 2)
            s += i + 1 < to ? b.getShort(i) & 0xFFFF : (b.get(i) & 0xFF) << 8;
        // Carries are folded back in until the sum fits 16 bits, e.g. 0x1FFFE becomes 0xFFFE + 1 =
        // 0xFFFF.
        while ((s >> 16) != 0)
            s = (s & 0xFFFF) + (s >> 16);
        return (int) s;
    }

    @Test
    public void parsesTcpHeaderWithOptionsWithoutMovingTheBuffer() throws Exception {
        // ports 50000 and 443, sequence 0xFFFFFFF0, acknowledgement 0x80000001, data offset 6 (one option word), SYN+ACK, then "hi"
        ByteBuffer b = packet(6, 0x4000, bytes(0xC3, 0x50, 0x01, 0xBB, 0xFF, 0xFF, 0xFF, 0xF0, 0x80, 0, 0, 1, 0x60, 0x12, 0xFF, 0xFF,
                0, 0, 0, 0, 2, 4, 5, 0xB4, 'h', 'i'));
        // 0x60 gives 6 words, a 24-byte TCP header, so the payload starts at 20 + 24 = 44 and is
        // 46 - 44 = 2 bytes; fragment field 0x4000 is only the don't-fragment flag with offset 0.
        Packet p = new Packet(b);
        assertTrue(p.isTCP());
        assertFalse(p.isUDP());
        assertEquals("/10.0.0.1", String.valueOf(p.ip4Header.sourceAddress));
        assertEquals("/203.0.113.200", String.valueOf(p.ip4Header.destinationAddress));
        assertEquals(50000, p.tcpHeader.sourcePort);
        assertEquals(443, p.tcpHeader.destinationPort);
        // Values with the top bit set must come back as positive longs, not sign-extended ints.
        assertEquals(0xFFFFFFF0L, p.tcpHeader.sequenceNumber);
        assertEquals(0x80000001L, p.tcpHeader.acknowledgementNumber);
        assertTrue(p.tcpHeader.isSYN() && p.tcpHeader.isACK() && !p.tcpHeader.isFIN() && !p.tcpHeader.isRST());
        assertEquals(2, p.getPayloadSize());
        // The first get() on the payload returns the first data byte, so its position starts at
        // the payload.
        assertEquals('h', p.getPayload().get());
        // the capture loop writes the same buffer out whole after parsing it
        assertEquals(0, b.position());
        assertEquals(46, b.limit());
    }

    @Test
    public void parsesUdpUpToItsLengthField() throws Exception {
        // ports 53 and 40000, UDP length 10 (2 bytes of data) in a packet with 2 bytes more
        Packet p = new Packet(packet(17, 0, bytes(0, 53, 0x9C, 0x40, 0, 10, 0, 0, 'o', 'k', 'x', 'x')));
        assertTrue(p.isUDP());
        assertFalse(p.isTCP());
        assertEquals(53, p.udpHeader.sourcePort);
        assertEquals(40000, p.udpHeader.destinationPort);
        assertEquals(2, p.getPayloadSize());
    }

    @Test
    public void oddPacketsAreNeitherTcpNorUdp() throws Exception {
        byte[] tcp = new byte[20];
        // 0x50 in the data offset byte means a 20-byte header, which fits the 20 transport bytes.
        tcp[12] = 0x50;
        assertFalse(new Packet(ByteBuffer.wrap(new byte[12])).isTCP());                 // shorter than a header
        ByteBuffer v6 = packet(6, 0, tcp);
        // Only the version nibble changes, to 6.
        v6.put(0, (byte) 0x60);
        assertFalse(new Packet(v6).isTCP());                                             // not IPv4
        // Fragment field 0x0010 is offset 16 in 8-byte units, a non-first fragment whose bytes are
        // no TCP header.
        assertFalse(new Packet(packet(6, 0x0010, tcp)).isTCP());                         // later fragment
        // Data offset 15 claims a 60-byte header, though only 20 bytes follow the IP header.
        tcp[12] = (byte) 0xF0;
        assertFalse(new Packet(packet(6, 0, tcp)).isTCP());                              // header longer than the packet
        // Four bytes are fewer than the 8 of a UDP header.
        assertFalse(new Packet(packet(17, 0, bytes(0, 53, 0, 53))).isUDP());             // truncated UDP header
        Packet icmp = new Packet(packet(1, 0, bytes(8, 0, 0, 0, 0, 0, 0, 0)));
        assertFalse(icmp.isTCP() || icmp.isUDP());
        // Other protocols still get their IPv4 header decoded.
        assertEquals("/10.0.0.1", String.valueOf(icmp.ip4Header.sourceAddress));
    }

    @Test
    public void buildsTcpSegmentsWithRightChecksums() throws Exception {
        ByteBuffer syn = ByteBuffer.allocate(100);
        // A SYN with sequence 0xFFFFFFFF; its 44 bytes are 20 IP + 24 TCP, the extra word being
        // the option read below.
        Packet.buildTCP(syn, B, 443, A, 50000, 0xFFFFFFFFL, 7, Packet.TCPHeader.SYN | Packet.TCPHeader.ACK, 65535, 0);
        assertEquals(44, syn.position());
        // Range 0..20 with protocol 0 checks the IPv4 header checksum; 20..44 with protocol 6
        // checks the TCP checksum over its pseudo header.
        assertEquals(0xFFFF, sum(syn, 0, 20, 0));
        assertEquals(0xFFFF, sum(syn, 20, 44, 6));
        syn.flip();
        Packet p = new Packet(syn);
        assertEquals("/203.0.113.200", String.valueOf(p.ip4Header.sourceAddress));
        assertEquals(0xFFFFFFFFL, p.tcpHeader.sequenceNumber);
        assertEquals(7, p.tcpHeader.acknowledgementNumber);
        assertEquals(24, p.tcpHeader.headerLength);
        // Offset 42 is the value of the 4-byte option at 40..43, after its kind and length bytes.
        assertEquals(1460, syn.getShort(42));
        assertTrue(p.tcpHeader.isSYN() && p.tcpHeader.isACK());

        // data already stored after the headers, odd length
        ByteBuffer data = ByteBuffer.allocate(100);
        // The payload is stored first, where buildTCP puts it behind the headers; 20 + 20 + 3 = 43
        // shows this non-SYN header has no option word.
        data.position(Packet.TCP_PAYLOAD_OFFSET);
        data.put(bytes('a', 'b', 'c'));
        Packet.buildTCP(data, B, 443, A, 50000, 1000, 2000, Packet.TCPHeader.PSH | Packet.TCPHeader.ACK, 65535, 3);
        assertEquals(43, data.position());
        // Bytes 2 and 3 hold the IP total length.
        assertEquals(43, data.getShort(2));
        assertEquals(0xFFFF, sum(data, 0, 20, 0));
        // The odd range 20..43 exercises the padding of the last byte.
        assertEquals(0xFFFF, sum(data, 20, 43, 6));
        data.flip();
        p = new Packet(data);
        assertEquals(3, p.getPayloadSize());
        // Index 42 addresses the payload view like the packet buffer: 40 + 2 is the third data
        // byte.
        assertEquals('c', p.getPayload().get(42));
        assertFalse(p.tcpHeader.isSYN());
    }

    @Test
    public void buildsUdpDatagramsWithRightChecksum() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(100);
        // Payload written first at UDP_PAYLOAD_OFFSET, 28 = 20 + 8, as buildUDP fills the headers
        // in front; the position afterwards is 28 + 5 = 33.
        b.position(Packet.UDP_PAYLOAD_OFFSET);
        b.put(bytes('p', 'o', 'n', 'g', '!'));
        Packet.buildUDP(b, B, 53, A, 40000, 5);
        assertEquals(33, b.position());
        assertEquals(0xFFFF, sum(b, 0, 20, 0));
        // The 13 bytes from 20 to 33 are an odd count, so the last byte is padded.
        assertEquals(0xFFFF, sum(b, 20, 33, 17));
        b.flip();
        Packet p = new Packet(b);
        assertTrue(p.isUDP());
        assertEquals(40000, p.udpHeader.destinationPort);
        // UDP length counts header plus data: 8 + 5 = 13.
        assertEquals(13, p.udpHeader.length);
        assertEquals(5, p.getPayloadSize());
    }
}
