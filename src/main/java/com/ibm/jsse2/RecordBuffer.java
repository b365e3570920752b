/*
 * Collects framed records written as raw bytes. flush cuts them into whole records in a queue
 * using the length in each 5-byte header, and drainTo copies as many whole records as fit across
 * the destination buffers. The methods synchronize on the buffer, as ByteArrayOutputStream's own
 * writes do.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

final class RecordBuffer extends ByteArrayOutputStream {
    private final ArrayDeque<byte[]> records = new ArrayDeque<>();

    RecordBuffer(int size) {
        super(size);
    }

    public synchronized void flush() {
        byte[] data = toByteArray();
        for (int pos = 0; pos + 5 <= data.length;) {
            // Header bytes 0x00 0x20 at offsets 3 and 4 mean a 37-byte record with its header.
            int length = 5 + ((data[pos + 3] & 0xff) << 8 | data[pos + 4] & 0xff);
            records.add(Arrays.copyOfRange(data, pos, pos + length));
            pos += length;
        }
        reset();
    }

    synchronized boolean isEmpty() {
        return records.isEmpty();
    }

    int drainTo(ByteBuffer dst) throws IOException {
        return drainTo(new ByteBuffer[] {dst});
    }

    synchronized int drainTo(ByteBuffer[] dsts) throws IOException {
        int room = 0;
        for (ByteBuffer dst : dsts) {
            room += dst.remaining();
        }
        int produced = 0;
        // Records are never split; copying stops at the first one that does not fit, even if later
        // ones would.
        while (!records.isEmpty() && records.peek().length <= room) {
            byte[] record = records.poll();
            put(dsts, record);
            room -= record.length;
            produced += record.length;
        }
        // An empty queue returns 0, but a record too large for all the space throws IOException
        // with a BufferOverflowException cause.
        if (produced == 0 && !records.isEmpty()) {
            throw (IOException) new IOException("No room for a record").initCause(new BufferOverflowException());
        }
        return produced;
    }

    /**
     * Fills each destination in turn; the caller must provide at least data.length bytes of room
     * in total.
     */
    static void put(ByteBuffer[] dsts, byte[] data) {
        int off = 0;
        for (int i = 0; off < data.length; i++) {
            int n = Math.min(dsts[i].remaining(), data.length - off);
            dsts[i].put(data, off, n);
            off += n;
        }
    }
}
