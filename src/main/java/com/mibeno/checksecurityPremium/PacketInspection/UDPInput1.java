/*
 * The name under which the Geo espionage capture (LocalVPNServices1) starts the network-to-device
 * half of the UDP relay. It is handed the same queue and selector as UDPInput and does the same
 * work, so it only passes them on.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UDPInput1 extends UDPInput {

    public UDPInput1(ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector) {
        super(outputQueue, selector);
    }
}
