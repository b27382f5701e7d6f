/*
 * Transmission control block of one TCP connection that the capture relays: the device's and the
 * remote host's endpoints, the sequence numbers of both directions, the device's receive window
 * and the protected SocketChannel to the real destination. TCPOutput creates one for every SYN the
 * device sends and keeps it in its session table under "destination ip:port:source port";
 * TCPInput reaches it as the attachment of the channel's SelectionKey. Both threads read and
 * change it only while holding its lock.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentMap;

class TCB {

    /**
     * SYN_SENT: connecting to the remote host, the device still waits for its SYN-ACK.
     * SYN_RECEIVED: SYN-ACK sent to the device. ESTABLISHED: the device acknowledged it.
     * CLOSE_WAIT: the device sent FIN, the remote host may still send. FIN_WAIT: the remote host
     * closed and a FIN went to the device, which may still send. LAST_ACK: both sides closed,
     * waiting for the device to acknowledge our FIN.
     */
    enum Status { SYN_SENT, SYN_RECEIVED, ESTABLISHED, CLOSE_WAIT, FIN_WAIT, LAST_ACK }

    /**
     * Window announced to the device; the data it sends is written straight to the socket, so the
     * full unscaled window is offered.
     */
    static final int WINDOW = 65535;
    static final long SEQUENCE_MASK = 0xFFFFFFFFL;

    final String key;
    private final ConcurrentMap<String, TCB> table;
    final InetAddress deviceAddress;
    final int devicePort;
    final InetAddress remoteAddress;
    final int remotePort;

    Status status;
    /**
     * Next sequence number of the data sent to the device.
     */
    long mySequenceNum;
    /**
     * Next sequence number expected from the device, sent as our acknowledgement number.
     */
    long myAcknowledgementNum;
    /**
     * Highest acknowledgement number received from the device, and its last announced window;
     * together they bound how much is read from the remote host before the device catches up.
     */
    long theirAcknowledgementNum;
    int theirWindow;
    /**
     * Set by TCPInput when the device's window is full and reading was switched off; TCPOutput
     * switches it on again when an acknowledgement opens the window.
     */
    boolean readPaused;
    boolean closed;

    SocketChannel channel;
    SelectionKey selectionKey;

    TCB(String key, ConcurrentMap<String, TCB> table, InetAddress deviceAddress, int devicePort,
        InetAddress remoteAddress, int remotePort) {
        this.key = key;
        this.table = table;
        this.deviceAddress = deviceAddress;
        this.devicePort = devicePort;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
    }

    /**
     * Bytes sent to the device that it has not acknowledged yet.
     */
    int unacknowledged() {
        return (int) ((mySequenceNum - theirAcknowledgementNum) & SEQUENCE_MASK);
    }

    /**
     * Builds, in buffer, a segment from the remote host to the device carrying payloadSize bytes
     * already stored at Packet.TCP_PAYLOAD_OFFSET, numbered with the current sequence and
     * acknowledgement numbers. The caller advances mySequenceNum afterwards.
     */
    void buildSegment(ByteBuffer buffer, int flags, int payloadSize) {
        Packet.buildTCP(buffer, remoteAddress, remotePort, deviceAddress, devicePort,
                mySequenceNum, myAcknowledgementNum, flags, WINDOW, payloadSize);
    }

    void advanceSequence(int count) {
        mySequenceNum = (mySequenceNum + count) & SEQUENCE_MASK;
    }

    void advanceAcknowledgement(int count) {
        myAcknowledgementNum = (myAcknowledgementNum + count) & SEQUENCE_MASK;
    }

    /**
     * Ends the connection on our side: the session leaves the table, its key is cancelled and the
     * socket closed. Later segments from the device for it are answered as unknown.
     */
    synchronized void close() {
        if (closed)
            return;
        closed = true;
        table.remove(key, this);
        if (selectionKey != null)
            selectionKey.cancel();
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
