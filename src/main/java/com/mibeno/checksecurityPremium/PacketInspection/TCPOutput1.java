/*
 * The name under which the Geo espionage capture (LocalVPNServices1) starts the device-to-network
 * half of the TCP relay. It is handed the same queues and selector as TCPOutput, and its service
 * is only used to protect sockets, so it only passes them on.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TCPOutput1 extends TCPOutput {

    public TCPOutput1(ConcurrentLinkedQueue<Packet> inputQueue, ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector, LocalVPNServices1 vpnService) {
        super(inputQueue, outputQueue, selector, vpnService);
    }
}
