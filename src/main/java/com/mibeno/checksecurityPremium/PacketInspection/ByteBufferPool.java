/*
 * Pool of direct buffers, each large enough for one IP packet read from or written to the tun
 * interface. The capture loop and the TCP/UDP workers take a buffer with acquire and hand it back
 * with release once the packet in it has been consumed, so packets do not each allocate a new
 * buffer. All members are static and thread-safe, because the five capture threads share the pool.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteBufferPool {

    /**
     * Larger than the tun MTU, so one read of the interface always fits, and leaves room for the
     * headers the input workers put in front of the data they read from a socket.
     */
    private static final int BUFFER_SIZE = 16384;

    private static ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    /**
     * Returns a cleared buffer (position 0, limit = capacity); a new one is allocated when the
     * pool is empty.
     */
    public static ByteBuffer acquire() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null)
            buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        return buffer;
    }

    /**
     * The caller must not use the buffer afterwards: the next acquire may return it to another
     * thread.
     */
    public static void release(ByteBuffer buffer) {
        if (buffer == null)
            return;
        ((Buffer) buffer).clear();
        pool.offer(buffer);
    }

    /**
     * Drops the pooled buffers when a capture stops. Buffers still held by a worker are not
     * affected; released later, they simply start a new pool.
     */
    public static void clear() {
        pool.clear();
    }
}
