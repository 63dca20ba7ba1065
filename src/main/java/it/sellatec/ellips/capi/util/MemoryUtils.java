/*
 * Reports heap figures by summing the maximum or the used bytes of every heap-type memory pool,
 * taken from each pool's current usage snapshot.
 */
package it.sellatec.ellips.capi.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.List;

public class MemoryUtils {
    public static long getMaxHeapBytes() {
        long maxHeapBytes = 0l;
        List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean mpool : pools) {
            if (mpool.getType() == MemoryType.HEAP) {
                // A pool with no defined maximum reports -1, and that value is added as it is.
                maxHeapBytes += mpool.getUsage().getMax();
            }
        }
        return maxHeapBytes;
    }

    public static long getUsedHeapBytes() {
        long usedHeapBytes = 0l;
        List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean mpool : pools) {
            if (mpool.getType() == MemoryType.HEAP) {
                usedHeapBytes += mpool.getUsage().getUsed();
            }
        }
        return usedHeapBytes;
    }

    public static long getAvailableHeapBytes() {
        // Max and used are read in two separate passes, so the difference comes from two snapshots
        // taken at slightly different moments.
        return getMaxHeapBytes() - getUsedHeapBytes();
    }
}
