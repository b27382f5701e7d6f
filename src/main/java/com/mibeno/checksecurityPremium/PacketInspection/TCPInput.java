/*
 * Network-to-device half of the capture's TCP relay. It waits on the TCP selector for the
 * channels TCPOutput registered: when a connection to the real destination is made it answers the
 * device's SYN with a SYN-ACK, and data read from the remote host is wrapped into IPv4/TCP
 * segments to the device, a FIN when the host closes, a RST when the connection fails. Each
 * segment is built in a buffer from ByteBufferPool and queued, positioned after its last byte,
 * for the capture loop to flip and write to the tun interface.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TCPInput implements Runnable {

    /**
     * TCPOutput holds this while it wakes the selector up and registers a channel; the loop
     * passes through it before each select so the registration is not blocked by that select.
     */
    static final Object REGISTER_GUARD = new Object();

    private ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private Selector selector;

    public TCPInput(ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector) {
        this.outputQueue = outputQueue;
        this.selector = selector;
    }

    /**
     * Runs until the thread is interrupted (shutdownNow) or the service closes the selector.
     */
    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (REGISTER_GUARD) {
                    // wait for a registration in progress
                }
                if (selector.select() == 0)
                    continue;

                Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    keyIterator.remove();
                    try {
                        if (!key.isValid())
                            continue;
                        if (key.isConnectable())
                            processConnect(key);
                        else if (key.isReadable())
                            processInput(key);
                    } catch (CancelledKeyException e) {
                        // TCPOutput closed the connection meanwhile
                    }
                }
            }
        } catch (IOException e) {
            // selector failed: capture stops
        } catch (ClosedSelectorException e) {
            // capture stopped
        }
    }

    private void processConnect(SelectionKey key) {
        TCB tcb = (TCB) key.attachment();
        synchronized (tcb) {
            if (tcb.closed)
                return;
            try {
                if (!tcb.channel.finishConnect())
                    return;
            } catch (IOException e) {
                sendToDevice(tcb, Packet.TCPHeader.RST | Packet.TCPHeader.ACK);
                tcb.close();
                return;
            }
            tcb.status = TCB.Status.SYN_RECEIVED;
            sendToDevice(tcb, Packet.TCPHeader.SYN | Packet.TCPHeader.ACK);
            tcb.advanceSequence(1);
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    /**
     * Reads at most one segment's worth, and no more than the device's window still allows;
     * when the window is full, reading stops until TCPOutput sees it open again.
     */
    private void processInput(SelectionKey key) {
        TCB tcb = (TCB) key.attachment();
        synchronized (tcb) {
            if (tcb.closed)
                return;
            int room = tcb.theirWindow - tcb.unacknowledged();
            if (room <= 0) {
                tcb.readPaused = true;
                key.interestOps(0);
                return;
            }

            ByteBuffer buffer = ByteBufferPool.acquire();
            ((Buffer) buffer).limit(Packet.TCP_PAYLOAD_OFFSET + Math.min(room, Packet.MAX_SEGMENT_SIZE));
            ((Buffer) buffer).position(Packet.TCP_PAYLOAD_OFFSET);
            int readBytes;
            try {
                readBytes = tcb.channel.read(buffer);
            } catch (IOException e) {
                tcb.buildSegment(buffer, Packet.TCPHeader.RST | Packet.TCPHeader.ACK, 0);
                outputQueue.offer(buffer);
                tcb.close();
                return;
            }

            if (readBytes == -1) {
                // The remote host closed its side: pass the FIN on to the device.
                key.interestOps(0);
                tcb.buildSegment(buffer, Packet.TCPHeader.FIN | Packet.TCPHeader.ACK, 0);
                tcb.advanceSequence(1);
                tcb.status = (tcb.status == TCB.Status.CLOSE_WAIT) ? TCB.Status.LAST_ACK : TCB.Status.FIN_WAIT;
                outputQueue.offer(buffer);
            } else if (readBytes == 0) {
                ByteBufferPool.release(buffer);
            } else {
                tcb.buildSegment(buffer, Packet.TCPHeader.PSH | Packet.TCPHeader.ACK, readBytes);
                tcb.advanceSequence(readBytes);
                outputQueue.offer(buffer);
            }
        }
    }

    private void sendToDevice(TCB tcb, int flags) {
        ByteBuffer buffer = ByteBufferPool.acquire();
        tcb.buildSegment(buffer, flags, 0);
        outputQueue.offer(buffer);
    }
}
