/*
 * Sub-allocates byte ranges from one growable GPU storage buffer that several instancers share.
 * allocate first reuses the lowest-offset free hole that is big enough. Otherwise it bumps end,
 * and when end passes the buffer size it creates a bigger buffer, copies the old contents to its
 * start and retires the old one. free merges a range with any touching holes, then either lowers
 * end or records a new hole, so offsets already handed out keep pointing at the same bytes after
 * growth.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.util.TreeMap;

import net.irisshaders.iris.Iris;

final class ExperimentalInstanceArena implements AutoCloseable {
    /**
     * Free holes keyed by start offset, each valued with its length in bytes; the ordering lets
     * allocate scan lowest offsets first and lets free find neighbours by key.
     */
    private final TreeMap<Long, Long> free = new TreeMap<>();
    private GpuBuffer buffer;
    /**
     * Bytes in use from the start of the buffer; nothing at or past end is allocated.
     */
    private long end;

    long allocate(long bytes) {
        var iterator = this.free.entrySet().iterator();
        while (iterator.hasNext()) {
            var hole = iterator.next();
            if (hole.getValue() >= bytes) {
                var offset = hole.getKey();
                var remaining = hole.getValue() - bytes;
                iterator.remove();
                if (remaining != 0) {
                    // Example: a 128-byte hole at 0 serving 48 bytes returns offset 0 and leaves
                    // an 80-byte hole at 48.
                    this.free.put(offset + bytes, remaining);
                }
                return offset;
            }
        }

        var offset = this.end;
        this.end = Math.addExact(this.end, bytes);
        if (this.buffer == null || this.buffer.size() < this.end) {
            var next = Iris.getRenderBackend().createStorageBuffer(
                    "flywheel guest instance arena",
                    Math.max(this.end, this.buffer == null ? 64 * 1024 : Math.multiplyExact(this.buffer.size(), 2)),
                    null);
            if (this.buffer != null) {
                var old = this.buffer;
                RenderSystem.getDevice().createCommandEncoder().copyToBuffer(old.slice(), next.slice(0, old.size()));
                Iris.getRenderBackend().retire(((UncheckedAutoCloseable) old)::close);
            }
            this.buffer = next;
        }
        return offset;
    }

    void free(long offset, long bytes) {
        var before = this.free.lowerEntry(offset);
        if (before != null && before.getKey() + before.getValue() == offset) {
            offset = before.getKey();
            bytes += before.getValue();
            this.free.remove(before.getKey());
        }

        var after = this.free.ceilingEntry(offset);
        if (after != null && offset + bytes == after.getKey()) {
            bytes += after.getValue();
            this.free.remove(after.getKey());
        }
        // A merged range that reaches end is given back to the tail instead of being kept as a
        // hole.
        if (offset + bytes == this.end) {
            this.end = offset;
        } else {
            this.free.put(offset, bytes);
        }
    }

    GpuBuffer buffer() {
        return this.buffer;
    }

    @Override
    public void close() {
        if (this.buffer != null) {
            Iris.getRenderBackend().retire(((UncheckedAutoCloseable) this.buffer)::close);
        }
        this.free.clear();
    }
}
