/*
 * Collects bytes in a fixed-size array, filled from index 0 up to a count. offer appends until the
 * capacity is reached, and clear rewinds the count without erasing any bytes. Readers get single
 * bytes below the count or copies of the array.
 */
package it.sellatec.ellips.capi.util;

import java.util.Arrays;

public class LiveBytePushQueue {
    private byte[] buffer = null;
    private int capacity = 0;
    private int count = 0;

    public int getCount() {
        return count;
    }

    public LiveBytePushQueue(int capacity) {
        this.capacity = capacity;
        count = 0;
        buffer = new byte[this.capacity];
    }

    public Byte getByte(int idx) {
        if (idx >= count)
            return null;
        return (Byte) buffer[idx];
    }

    public byte[] getDataCopy() {
        return Arrays.copyOf(buffer, buffer.length);
    }

    public byte[] getValidData() {
        return Arrays.copyOfRange(buffer, 0, count);
    }

    public boolean offer(byte e) {
        if (count >= capacity) return false;
        buffer[count] = e;
        count++;
        return true;
    }

    public boolean isEmpty() {
        if (count == 0) return true;
        return false;
    }

    public boolean isFull() {
        if (count == capacity) return true;
        return false;
    }

    public void clear() {
        // Old bytes stay in the array, so getDataCopy still returns them until they are
        // overwritten.
        count = 0;
    }
}
