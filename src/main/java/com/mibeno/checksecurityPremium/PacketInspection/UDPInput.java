/*
 * Network-to-device half of the capture's UDP relay. It waits on the UDP selector for the
 * channels UDPOutput registered, reads each reply datagram and wraps it into an IPv4/UDP packet
 * from the remote host to the device's port, addressed from the packet that opened the flow (the
 * key's attachment). Each packet is built in a buffer from ByteBufferPool and queued, positioned
 * after its last byte, for the capture loop to flip and write to the tun interface.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UDPInput implements Runnable {

    /**
     * UDPOutput holds this while it wakes the selector up and registers a channel; the loop
     * passes through it before each select so the registration is not blocked by that select.
     */
    static final Object REGISTER_GUARD = new Object();

    private ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private Selector selector;

    public UDPInput(ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector) {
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
                        if (key.isValid() && key.isReadable())
                            processInput(key);
                    } catch (CancelledKeyException e) {
                        // UDPOutput closed the flow meanwhile
                    }
                }
            }
        } catch (IOException e) {
            // selector failed: capture stops
        } catch (ClosedSelectorException e) {
            // capture stopped
        }
    }

    private void processInput(SelectionKey key) {
        DatagramChannel channel = (DatagramChannel) key.channel();
        Packet referencePacket = (Packet) key.attachment();

        ByteBuffer buffer = ByteBufferPool.acquire();
        ((Buffer) buffer).position(Packet.UDP_PAYLOAD_OFFSET);
        int readBytes;
        try {
            readBytes = channel.read(buffer);
        } catch (IOException e) {
            // e.g. the destination answered "port unreachable": the flow is given up
            ByteBufferPool.release(buffer);
            try {
                channel.close();
            } catch (IOException ex) {
                // Ignore
            }
            return;
        }
        if (readBytes <= 0) {
            ByteBufferPool.release(buffer);
            return;
        }

        // The reply goes from the flow's destination back to the port the device sent from.
        Packet.buildUDP(buffer, referencePacket.ip4Header.destinationAddress, referencePacket.udpHeader.destinationPort,
                referencePacket.ip4Header.sourceAddress, referencePacket.udpHeader.sourcePort, readBytes);
        outputQueue.offer(buffer);
    }
}
