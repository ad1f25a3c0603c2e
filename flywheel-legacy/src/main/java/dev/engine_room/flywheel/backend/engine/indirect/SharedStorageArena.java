/*
 * Shares one growable GPU storage buffer among many regions, using a free list of offset ranges. A
 * region grows through ensureCapacity, which rounds the request up to the alignment, takes the
 * first free range large enough or else enlarges the buffer, copies its old bytes to the new
 * offset on the GPU, and then frees its old block. Freed blocks merge with free neighbours, so
 * later searches find larger ranges. All regions of one arena share its buffer and free list.
 */
package dev.engine_room.flywheel.backend.engine.indirect;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

/**
 * A growable storage buffer with first-fit suballocation. A region keeps its offset as long as
 * its requested capacity fits within its grant. When a region must grow beyond this, it moves to
 * a new grant and copies its live bytes. All sizes are aligned to the stride and device SSBO
 * alignment.
 */
public final class SharedStorageArena {
    public final ResizableStorageBuffer buffer = new ResizableStorageBuffer();
    /**
     * Maps each free offset to its length; release merges adjacent ranges, so none of them touch.
     */
    private final TreeMap<Long, Long> free = new TreeMap<>();
    private final long alignment;
    private final long limit;

    public SharedStorageArena(long stride) {
        limit = GL32.glGetInteger64(GL43.GL_MAX_SHADER_STORAGE_BLOCK_SIZE);
        long ssboAlignment = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_OFFSET_ALIGNMENT);
        // Least common multiple of the stride and the SSBO offset alignment.
        alignment = stride / gcd(ssboAlignment, stride) * ssboAlignment;
    }

    public Region region() {
        return new Region();
    }

    public void delete() {
        buffer.delete();
        free.clear();
    }

    private long aligned(long size) {
        // Rounds up to a multiple: with an alignment of 48, a size of 100 becomes 147 / 48 * 48 =
        // 144.
        return (size + alignment - 1) / alignment * alignment;
    }

    private long allocate(long size) {
        for (Iterator<Map.Entry<Long, Long>> iterator = free.entrySet()
                .iterator(); iterator.hasNext(); ) {
            var range = iterator.next();

            if (range.getValue() < size)
                continue;

            long offset = range.getKey();
            long remaining = range.getValue() - size;
            iterator.remove();

            if (remaining > 0)
                free.put(offset + size, remaining);

            return offset;
        }

        long capacity = buffer.capacity();
        // The buffer at least doubles, or grows by the request or 64 KiB if that is more, and is
        // capped at the device limit; from 1 MiB it grows to 2 MiB.
        long grant = Math.min(limit, aligned(Math.max(capacity * 2, capacity + Math.max(size, 65536L))));

        if (grant - capacity < size)
            throw new IllegalStateException("Shared instance storage exceeds the device SSBO limit of " + limit + " bytes");

        GL42.glMemoryBarrier(GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
        buffer.ensureCapacity(grant);
        // The part of the new space that is not handed out goes to the free list.
        if (grant - capacity > size)
            release(capacity + size, grant - capacity - size);

        // The new block starts at the old end of the buffer.
        return capacity;
    }

    private void release(long offset, long size) {
        var before = free.lowerEntry(offset);
        if (before != null && before.getKey() + before.getValue() == offset) {
            offset = before.getKey();
            size += before.getValue();
            free.remove(before.getKey());
        }

        var after = free.ceilingEntry(offset);
        if (after != null && offset + size == after.getKey()) {
            size += after.getValue();
            free.remove(after.getKey());
        }

        free.put(offset, size);
    }

    private static long gcd(long a, long b) {
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    public final class Region {
        private long offset;
        private long capacity;
        private long allocated;

        public long offset() {
            return offset;
        }

        public long capacity() {
            return capacity;
        }

        public void ensureCapacity(long requested) {
            // Requests within the current capacity keep the offset and the contents.
            if (requested <= capacity)
                return;

            long size = aligned(requested);
            // Growth that still fits the aligned grant changes only the capacity.
            if (size > allocated) {
                // Allocating before releasing keeps the new block from overlapping the old one
                // while its bytes are copied.
                long target = allocate(size);
                if (capacity > 0) {
                    GL42.glMemoryBarrier(GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
                    GL45.glCopyNamedBufferSubData(buffer.handle(), buffer.handle(), offset, target, capacity);
                    release(offset, allocated);
                }
                offset = target;
                allocated = size;
            }
            capacity = requested;
        }

        public void delete() {
            // A region that never allocated holds no block to free.
            if (allocated > 0)
                release(offset, allocated);
            allocated = 0;
            capacity = 0;
        }
    }
}
