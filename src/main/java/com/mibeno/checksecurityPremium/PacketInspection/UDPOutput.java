/*
 * Device-to-network half of the capture's UDP relay. For each flow of datagrams the device sends
 * (destination ip:port and source port) it opens a DatagramChannel connected to the real
 * destination, protected with VpnService.protect so it does not loop back into the tunnel, and
 * registers it on the UDP selector, where UDPInput reads the replies. The payload of every
 * datagram is sent on its flow's channel; the packet's buffer then goes back to the pool. The
 * least recently used flows are closed when more than MAX_FLOWS are open.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.net.VpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UDPOutput implements Runnable {

    private static final int MAX_FLOWS = 50;

    private ConcurrentLinkedQueue<Packet> inputQueue;
    private Selector selector;
    /**
     * Only protect is used, so either capture service can be passed.
     */
    private VpnService vpnService;

    /**
     * Used by this thread only; in access order, so the eldest entry is the least recently used
     * flow.
     */
    private LinkedHashMap<String, DatagramChannel> flows = new LinkedHashMap<String, DatagramChannel>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, DatagramChannel> eldest) {
            if (size() <= MAX_FLOWS)
                return false;
            closeChannel(eldest.getValue());
            return true;
        }
    };

    public UDPOutput(ConcurrentLinkedQueue<Packet> inputQueue, Selector selector, VpnService vpnService) {
        this.inputQueue = inputQueue;
        this.selector = selector;
        this.vpnService = vpnService;
    }

    /**
     * Runs until the thread is interrupted (shutdownNow) or the service closes the selector
     * (stopRun); then every flow's channel is closed.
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
                    if (packet.isUDP())
                        processPacket(packet);
                } finally {
                    ByteBufferPool.release(packet.backingBuffer);
                }
            }
        } catch (InterruptedException e) {
            // capture stopped
        } catch (ClosedSelectorException e) {
            // capture stopped
        } finally {
            for (DatagramChannel channel : flows.values())
                closeChannel(channel);
            flows.clear();
        }
    }

    private void processPacket(Packet packet) {
        String key = packet.ip4Header.destinationAddress.getHostAddress() + ":" + packet.udpHeader.destinationPort + ":" + packet.udpHeader.sourcePort;

        DatagramChannel channel = flows.get(key);
        // UDPInput closes a channel whose destination refused the datagrams.
        if (channel != null && !channel.isOpen()) {
            flows.remove(key);
            channel = null;
        }
        try {
            if (channel == null) {
                channel = DatagramChannel.open();
                if (!vpnService.protect(channel.socket())) {
                    closeChannel(channel);
                    return;
                }
                channel.connect(new InetSocketAddress(packet.ip4Header.destinationAddress, packet.udpHeader.destinationPort));
                channel.configureBlocking(false);
                // The packet's headers tell UDPInput whom to address the replies to; its buffer
                // is not used after this method.
                synchronized (UDPInput.REGISTER_GUARD) {
                    selector.wakeup();
                    channel.register(selector, SelectionKey.OP_READ, packet);
                }
                flows.put(key, channel);
            }
            // A datagram is sent whole or, when the socket buffer is full, dropped.
            channel.write(packet.getPayload());
        } catch (IOException e) {
            flows.remove(key);
            closeChannel(channel);
        }
    }

    private static void closeChannel(DatagramChannel channel) {
        if (channel == null)
            return;
        try {
            channel.close();
        } catch (IOException e) {
            // Ignore
        }
    }
}
