/*
 * The name under which the Geo espionage capture (LocalVPNServices1) starts the device-to-network
 * half of the UDP relay. It is handed the same queue and selector as UDPOutput, and its service
 * is only used to protect sockets, so it only passes them on.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UDPOutput1 extends UDPOutput {

    public UDPOutput1(ConcurrentLinkedQueue<Packet> inputQueue, Selector selector, LocalVPNServices1 vpnService) {
        super(inputQueue, selector, vpnService);
    }
}
