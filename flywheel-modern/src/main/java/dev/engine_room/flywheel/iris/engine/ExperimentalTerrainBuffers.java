/*
 * Keeps a CPU copy of each terrain metadata buffer in native memory and mirrors it to a GPU
 * storage buffer. Writes and clears land in the CPU copy and mark 1024-byte pages dirty, and
 * flushPendingWrites uploads each buffer's dirty runs. Growing allocates a larger copy and a new
 * GPU buffer, retiring the old one through the render backend, and marks every page dirty. Every
 * buffer created here is tracked in one list until its delete removes it.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import dev.engine_room.flywheel.backend.engine.terrain.TerrainResidentBuffer;
import dev.engine_room.flywheel.backend.engine.terrain.TerrainResidentBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.irisshaders.iris.Iris;

import org.lwjgl.system.MemoryUtil;

final class ExperimentalTerrainBuffers implements TerrainResidentBuffers {
    private final List<Buffer> buffers = new ArrayList<>();

    @Override
    public TerrainResidentBuffer createMirror(long stride) {
        // toIntExact throws if the stride exceeds the int range.
        Buffer buffer = new Buffer(Math.toIntExact(stride));
        buffers.add(buffer);
        return buffer;
    }

    @Override
    public TerrainResidentBuffer createDynamic() {
        // Dynamic buffers start at 4 bytes and grow through ensureCapacity.
        return createMirror(4);
    }

    @Override
    public void flushPendingWrites() {
        buffers.forEach(Buffer::flush);
    }

    @Override
    public void flushBeforeGrow() {
        flushPendingWrites();
    }

    private final class Buffer implements TerrainResidentBuffer {
        private static final int PAGE = 1024;
        /**
         * One bit per page; bit n covers bytes n*1024 up to n*1024+1023.
         */
        private final BitSet dirty = new BitSet();
        private ByteBuffer shadow;
        private GpuBuffer gpu;

        Buffer(int bytes) {
            // At least 4 bytes are allocated, and calloc zeroes them.
            shadow = MemoryUtil.memCalloc(Math.max(4, bytes)).order(ByteOrder.nativeOrder());
            gpu = Iris.getRenderBackend().createStorageBuffer("flywheel guest terrain metadata", shadow.capacity(), null);
            // Every page of the zeroed shadow is uploaded, so the GPU buffer starts zeroed too.
            dirty.set(0, (shadow.capacity() + PAGE - 1) / PAGE);
        }

        @Override
        public boolean ensureCapacity(long bytes) {
            // Returns false when no growth was needed; otherwise it doubles, or takes the request
            // if larger: capacity 4096 asked for 5000 grows to 8192, asked for 20000 grows to
            // 20000.
            if (bytes <= shadow.capacity()) {
                return false;
            } else {
                int size = Math.toIntExact(Math.max(bytes, (long) shadow.capacity() * 2L));
                ByteBuffer next = MemoryUtil.memCalloc(size).order(ByteOrder.nativeOrder());
                // Old contents are copied into the zeroed new buffer, so the bytes beyond them
                // read as zero.
                next.put(0, shadow, 0, shadow.capacity());
                MemoryUtil.memFree(shadow);
                shadow = next;
                GpuBuffer old = gpu;
                gpu = Iris.getRenderBackend().createStorageBuffer("flywheel guest terrain metadata", size, null);
                Iris.getRenderBackend().retire(old::close);
                // The new GPU buffer has no contents yet, so every page is uploaded on the next
                // flush.
                dirty.set(0, (size + PAGE - 1) / PAGE);
                return true;
            }
        }

        @Override
        public long byteCapacity() {
            return shadow.capacity();
        }

        @Override
        public void write(long offset, long srcPtr, long size) {
            int start = Math.toIntExact(offset);
            int count = Math.toIntExact(size);
            shadow.put(start, MemoryUtil.memByteBuffer(srcPtr, count), 0, count);
            mark(start, count);
        }

        @Override
        public void clearRange(long offset, long size, int fillWord) {
            int start = Math.toIntExact(offset);
            int count = Math.toIntExact(size);
            if (fillWord == 0) {
                MemoryUtil.memSet(MemoryUtil.memAddress(shadow) + start, 0, count);
            } else {
                // Writes fillWord at each 4-byte step in native order, whereas a zero fill clears
                // byte by byte.
                for (int i = start; i < start + count; i += 4) {
                    shadow.putInt(i, fillWord);
                }
            }
            mark(start, count);
        }

        private void mark(int offset, int size) {
            if (size > 0) {
                // The upper bound is exclusive: offset 1000 with size 100 ends at byte 1099, in
                // page 1, so pages 0 and 1 are marked.
                dirty.set(offset / PAGE, (offset + size - 1) / PAGE + 1);
            }
        }

        void flush() {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            // Upload each run of consecutive dirty pages with a single write.
            int end;
            for (int first = dirty.nextSetBit(0); first >= 0; first = dirty.nextSetBit(end)) {
                end = dirty.nextClearBit(first);
                int start = first * PAGE;
                int count = Math.min(shadow.capacity(), end * PAGE) - start;
                encoder.writeToBuffer(gpu.slice(start, count), shadow.slice(start, count));
            }
            // All pages are clean after upload, so unchanged pages are not sent again.
            dirty.clear();
        }

        @Override
        public GpuBufferSlice slice() {
            // Returns the current GPU buffer; after a grow it is a new buffer, so earlier slices
            // refer to the retired one.
            return gpu.slice();
        }

        @Override
        public void delete() {
            // Dropped from the list, so no later flush reads the freed shadow or writes the retired buffer.
            buffers.remove(this);
            Iris.getRenderBackend().retire(gpu::close);
            MemoryUtil.memFree(shadow);
        }
    }
}
