/*
 * Device-to-network half of the capture's TCP relay. It takes the TCP packets the capture loop
 * read from the tun interface, and for each connection the device opens (a SYN) it opens a
 * non-blocking SocketChannel to the real destination, protected with VpnService.protect so it
 * does not loop back into the tunnel, and registers it on the TCP selector for TCPInput. Later
 * segments are answered on the device's side: their data is written to the socket and
 * acknowledged, FIN and RST close the connection. The answers are built in pooled buffers and
 * queued for the capture loop to write to the tun interface. The packets received are only read,
 * never changed, and their buffers go back to the pool once handled.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.net.VpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TCPOutput implements Runnable {

    private ConcurrentLinkedQueue<Packet> inputQueue;
    private ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private Selector selector;
    /**
     * Only protect is used, so either capture service can be passed.
     */
    private VpnService vpnService;
    /**
     * Open connections by "destination ip:port:source port"; a TCB removes itself when closed.
     */
    private ConcurrentHashMap<String, TCB> sessions = new ConcurrentHashMap<>();
    private Random random = new Random();

    public TCPOutput(ConcurrentLinkedQueue<Packet> inputQueue, ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector, VpnService vpnService) {
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;
        this.selector = selector;
        this.vpnService = vpnService;
    }

    /**
     * Runs until the thread is interrupted (shutdownNow) or the service closes the selector
     * (stopRun); then every relayed connection is closed.
     */
    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted() && selector.isOpen()) {
                Packet packet = inputQueue.poll();
                if (packet == null) {
                    Thread.sleep(10);
                    continue;
                }
                try {
                    if (packet.isTCP())
                        processPacket(packet);
                } catch (CancelledKeyException e) {
                    // the selector was closed while the packet was handled
                } finally {
                    ByteBufferPool.release(packet.backingBuffer);
                }
            }
        } catch (InterruptedException e) {
            // capture stopped
        } catch (ClosedSelectorException e) {
            // capture stopped
        } finally {
            for (TCB tcb : sessions.values())
                tcb.close();
        }
    }

    private void processPacket(Packet packet) {
        Packet.TCPHeader tcpHeader = packet.tcpHeader;
        String key = packet.ip4Header.destinationAddress.getHostAddress() + ":" + tcpHeader.destinationPort + ":" + tcpHeader.sourcePort;

        TCB tcb = sessions.get(key);
        if (tcb == null) {
            openSession(key, packet);
            return;
        }
        if (tcpHeader.isRST()) {
            tcb.close();
            return;
        }
        synchronized (tcb) {
            if (tcb.closed) {
                openSession(key, packet);
                return;
            }
            if (tcpHeader.isSYN()) {
                processDuplicateSYN(tcb, key, packet);
                return;
            }
            if (tcpHeader.isACK())
                processACK(tcb, tcpHeader);
            if (!tcb.closed && (packet.getPayloadSize() > 0 || tcpHeader.isFIN()))
                processData(tcb, packet);
        }
    }

    /**
     * A SYN opens a connection to its destination; any other segment for an unknown connection
     * is refused with a RST, except a bare acknowledgement, which needs no answer.
     */
    private void openSession(String key, Packet packet) {
        Packet.TCPHeader tcpHeader = packet.tcpHeader;
        if (tcpHeader.isRST())
            return;
        if (!tcpHeader.isSYN() || tcpHeader.isACK()) {
            if (packet.getPayloadSize() > 0 || tcpHeader.isFIN() || tcpHeader.isSYN())
                sendReset(packet);
            return;
        }

        TCB tcb = new TCB(key, sessions, packet.ip4Header.sourceAddress, tcpHeader.sourcePort,
                packet.ip4Header.destinationAddress, tcpHeader.destinationPort);
        tcb.mySequenceNum = random.nextInt() & TCB.SEQUENCE_MASK;
        tcb.theirAcknowledgementNum = tcb.mySequenceNum;
        tcb.myAcknowledgementNum = (tcpHeader.sequenceNumber + 1) & TCB.SEQUENCE_MASK;
        tcb.theirWindow = tcpHeader.window;

        synchronized (tcb) {
            try {
                SocketChannel channel = SocketChannel.open();
                tcb.channel = channel;
                channel.configureBlocking(false);
                if (!vpnService.protect(channel.socket()))
                    throw new IOException("socket could not be protected");
                sessions.put(key, tcb);
                if (channel.connect(new InetSocketAddress(tcb.remoteAddress, tcb.remotePort))) {
                    tcb.status = TCB.Status.SYN_RECEIVED;
                    sendToDevice(tcb, Packet.TCPHeader.SYN | Packet.TCPHeader.ACK, 0);
                    tcb.advanceSequence(1);
                    register(tcb, SelectionKey.OP_READ);
                } else {
                    // TCPInput answers the SYN once the connection is made.
                    tcb.status = TCB.Status.SYN_SENT;
                    register(tcb, SelectionKey.OP_CONNECT);
                }
            } catch (IOException e) {
                tcb.close();
                sendReset(packet);
            }
        }
    }

    /**
     * The device repeats a SYN while our SYN-ACK is pending or lost; a SYN with a new sequence
     * number on a known port means the device reuses it for a new connection.
     */
    private void processDuplicateSYN(TCB tcb, String key, Packet packet) {
        long expected = (packet.tcpHeader.sequenceNumber + 1) & TCB.SEQUENCE_MASK;
        if (expected == tcb.myAcknowledgementNum) {
            if (tcb.status == TCB.Status.SYN_RECEIVED) {
                ByteBuffer buffer = ByteBufferPool.acquire();
                Packet.buildTCP(buffer, tcb.remoteAddress, tcb.remotePort, tcb.deviceAddress, tcb.devicePort,
                        (tcb.mySequenceNum - 1) & TCB.SEQUENCE_MASK, tcb.myAcknowledgementNum,
                        Packet.TCPHeader.SYN | Packet.TCPHeader.ACK, TCB.WINDOW, 0);
                outputQueue.offer(buffer);
            }
            return;
        }
        tcb.close();
        openSession(key, packet);
    }

    private void processACK(TCB tcb, Packet.TCPHeader tcpHeader) {
        if (tcb.status == TCB.Status.SYN_SENT)
            return;
        long ack = tcpHeader.acknowledgementNumber;
        // Only acknowledgements of data actually sent move theirAcknowledgementNum forward.
        if ((int) (ack - tcb.theirAcknowledgementNum) > 0 && (int) (ack - tcb.mySequenceNum) <= 0)
            tcb.theirAcknowledgementNum = ack;
        tcb.theirWindow = tcpHeader.window;

        if (tcb.status == TCB.Status.SYN_RECEIVED)
            tcb.status = TCB.Status.ESTABLISHED;
        else if (tcb.status == TCB.Status.LAST_ACK && tcb.theirAcknowledgementNum == tcb.mySequenceNum) {
            tcb.close();
            return;
        }

        if (tcb.readPaused && tcb.unacknowledged() < tcb.theirWindow) {
            tcb.readPaused = false;
            tcb.selectionKey.interestOps(SelectionKey.OP_READ);
            selector.wakeup();
        }
    }

    /**
     * Data is written to the socket as far as it accepts it without blocking, and only that much
     * is acknowledged; the device sends the rest again. Segments that are not the next expected
     * one are not kept: the acknowledgement repeated to the device makes it resend from there.
     */
    private void processData(TCB tcb, Packet packet) {
        Packet.TCPHeader tcpHeader = packet.tcpHeader;
        if (tcb.status == TCB.Status.SYN_SENT)
            return;
        if (tcpHeader.sequenceNumber != tcb.myAcknowledgementNum) {
            sendToDevice(tcb, Packet.TCPHeader.ACK, 0);
            return;
        }

        int payloadSize = packet.getPayloadSize();
        if (payloadSize > 0) {
            int written;
            try {
                written = tcb.channel.write(packet.getPayload());
            } catch (IOException e) {
                sendToDevice(tcb, Packet.TCPHeader.RST | Packet.TCPHeader.ACK, 0);
                tcb.close();
                return;
            }
            tcb.advanceAcknowledgement(written);
            if (written < payloadSize) {
                sendToDevice(tcb, Packet.TCPHeader.ACK, 0);
                return;
            }
        }

        if (tcpHeader.isFIN()) {
            tcb.advanceAcknowledgement(1);
            if (tcb.status == TCB.Status.FIN_WAIT) {
                // The remote host had closed already: both directions are done.
                sendToDevice(tcb, Packet.TCPHeader.ACK, 0);
                tcb.close();
                return;
            }
            try {
                tcb.channel.socket().shutdownOutput();
            } catch (IOException e) {
                // the remote host will see the close when the socket is closed
            }
            tcb.status = TCB.Status.CLOSE_WAIT;
        }
        sendToDevice(tcb, Packet.TCPHeader.ACK, 0);
    }

    private void sendToDevice(TCB tcb, int flags, int payloadSize) {
        ByteBuffer buffer = ByteBufferPool.acquire();
        tcb.buildSegment(buffer, flags, payloadSize);
        outputQueue.offer(buffer);
    }

    /**
     * RST for a segment that belongs to no connection, numbered as RFC 793 asks so the device
     * accepts it.
     */
    private void sendReset(Packet packet) {
        Packet.TCPHeader tcpHeader = packet.tcpHeader;
        ByteBuffer buffer = ByteBufferPool.acquire();
        if (tcpHeader.isACK()) {
            Packet.buildTCP(buffer, packet.ip4Header.destinationAddress, tcpHeader.destinationPort,
                    packet.ip4Header.sourceAddress, tcpHeader.sourcePort,
                    tcpHeader.acknowledgementNumber, 0, Packet.TCPHeader.RST, 0, 0);
        } else {
            int length = packet.getPayloadSize() + (tcpHeader.isSYN() ? 1 : 0) + (tcpHeader.isFIN() ? 1 : 0);
            Packet.buildTCP(buffer, packet.ip4Header.destinationAddress, tcpHeader.destinationPort,
                    packet.ip4Header.sourceAddress, tcpHeader.sourcePort,
                    0, (tcpHeader.sequenceNumber + length) & TCB.SEQUENCE_MASK,
                    Packet.TCPHeader.RST | Packet.TCPHeader.ACK, 0, 0);
        }
        outputQueue.offer(buffer);
    }

    /**
     * TCPInput blocks in select; it is woken up and held at the guard until the channel is
     * registered, because register would otherwise wait for its select to return.
     */
    private void register(TCB tcb, int ops) throws ClosedChannelException {
        synchronized (TCPInput.REGISTER_GUARD) {
            selector.wakeup();
            tcb.selectionKey = tcb.channel.register(selector, ops, tcb);
        }
    }
}
