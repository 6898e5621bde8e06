package com.pelrenex.android.adsdk.request.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shared pool of reusable read buffers, capped at MAX_SIZE bytes in total; every access is
 * synchronized.
 */
class ByteArrayPool {

    /**
     * Max size of the pool in bytes.
     */
    private static final int MAX_SIZE = 1024 * 10;

    /**
     * The buffer pool, kept in two views for different sorting needs.
     */
    private final List<byte[]> insertionOrder = new ArrayList<byte[]>();
    /**
     * Kept in ascending length order so getBuf returns the smallest buffer that fits.
     */
    private final List<byte[]> sortedBySize = new ArrayList<byte[]>(64);

    /**
     * The total size of the buffers in the pool.
     */
    private int currentSize = 0;

    /**
     * Compare two byte array use length value.
     */
    private static final Comparator<byte[]> sizeComparator = new Comparator<byte[]>() {
        @Override
        public int compare(final byte[] lhs, final byte[] rhs) {
            return lhs.length - rhs.length;
        }
    };

    /**
     * Get buffer use the length.
     *
     * @param len The length of buffer
     * @return Byte array
     */
    public synchronized byte[] getBuf(final int len) {
        // The returned buffer may be longer than len, e.g. a pooled 1024-byte array for len 512;
        // callers must use its actual length.
        for (int i = 0, size = sortedBySize.size(); i < size; i++) {
            final byte[] buf = sortedBySize.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                sortedBySize.remove(i);
                insertionOrder.remove(buf);
                return buf;
            }
        }

        // When nothing fits, a fresh array is allocated; it joins the pool only once returned.
        return new byte[len];
    }

    /**
     * Return buffer to the pool.
     *
     * @param buf The buffer
     */
    public synchronized void returnBuf(final byte[] buf) {
        // Null and arrays over MAX_SIZE (10240 bytes) are dropped rather than pooled.
        final boolean cannotPool = (buf == null || buf.length > MAX_SIZE);
        if (cannotPool) {
            return;
        }
        else {
            // Add to the two datasets.
            insertionOrder.add(buf);

            // Insert the buffer in the sorted list.
            final int pos = Collections.binarySearch(sortedBySize, buf, sizeComparator);
            // A negative result encodes the insertion point as -(point) - 1, e.g. -2 means index
            // 1.
            sortedBySize.add((pos < 0 ? -pos - 1 : pos), buf);

            // Increment the current size.
            currentSize += buf.length;

            trimToSize();
        }
    }

    private synchronized void trimToSize() {
        // Evicts the oldest-inserted buffers first, whatever their size, until the total is at
        // most 10240; remove(buf) matches by identity.
        while (currentSize > MAX_SIZE) {
            // Remove the oldest element.
            final byte[] buf = insertionOrder.remove(0);
            sortedBySize.remove(buf);
            currentSize -= buf.length;
        }
    }

}
