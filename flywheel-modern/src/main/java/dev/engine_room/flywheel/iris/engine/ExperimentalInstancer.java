/*
 * Instancer that keeps its instance data in a region of a shared arena buffer instead of a buffer
 * of its own. updateBuffer sizes the region, doubling when it must grow, then writes either every
 * instance or only the changed runs from the first slab block. Positions are exposed as 32-bit
 * word offsets. range packs the base word and a caller-supplied visible base into a small
 * transient uniform upload. delete returns the region to the arena before the superclass cleanup.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.backend.engine.AbstractInstancer;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.engine.indirect.InstanceTypeIds;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedInstancer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryUtil;

public final class ExperimentalInstancer<I extends Instance> extends InstancedInstancer<I> {
    final Vector4fc bounds;
    final int typeId;
    private final ExperimentalInstanceArena arena;
    /**
     * Scratch space for range(): four native-order ints (base word, visible base, two zeros), 16
     * bytes.
     */
    private final ByteBuffer rangeData = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
    GpuBufferSlice range;
    private long allocatedBytes;
    private long offset;
    /**
     * Set to false whenever a new region is taken, which forces a full upload because the new
     * region holds none of this instancer's data yet.
     */
    private boolean uploaded;

    ExperimentalInstancer(InstancerKey<I> key, AbstractInstancer.Recreate<I> recreate, ExperimentalInstanceArena arena) {
        super(key, recreate);
        this.arena = arena;
        this.bounds = key.model().boundingSphere();
        this.typeId = InstanceTypeIds.id(this.type);
    }

    int strideWords() {
        // Stride and offset are in bytes; dividing by 4 gives 32-bit word units, and toIntExact
        // throws if the result does not fit an int.
        return Math.toIntExact(this.instanceStride / 4);
    }

    int baseWord() {
        return Math.toIntExact(this.offset / 4);
    }

    void range(int visibleBase) {
        this.rangeData.clear()
                .putInt(this.baseWord())
                .putInt(visibleBase)
                .putInt(0)
                .putInt(0)
                .flip();
        this.range = RenderSystem.getDevice().createCommandEncoder().transientMemory().uploadGpu(
                this.rangeData,
                RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment(),
                128);
    }

    public GpuBuffer instanceTexels() {
        return this.arena.buffer();
    }

    public void updateBuffer() {
        if (this.prepareUpload() == null) {
            return;
        }

        // multiplyExact throws on overflow instead of wrapping to a wrong size.
        var bytes = Math.multiplyExact(this.instanceCount(), this.instanceStride);
        if (bytes == 0) {
            return;
        }

        if (this.allocatedBytes < bytes) {
            if (this.allocatedBytes != 0) {
                this.arena.free(this.offset, this.allocatedBytes);
            }
            // The new size is at least 256 bytes and at least double the old size. Example:
            // needing 96 bytes from empty gives 256, and then needing 300 gives 512.
            this.allocatedBytes = Math.max(bytes, Math.max(256, this.allocatedBytes * 2));
            this.offset = this.arena.allocate(this.allocatedBytes);
            this.uploaded = false;
        }

        if (!this.uploaded) {
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(
                    this.arena.buffer().slice(this.offset, bytes),
                    MemoryUtil.memByteBuffer(this.slabBlocks[0], Math.toIntExact(bytes)));
            this.changed.clear();
            this.uploaded = true;
        } else if (!this.changed.isEmpty()) {
            var encoder = RenderSystem.getDevice().createCommandEncoder();
            int end;
            // Each pass writes one run of consecutive changed instances, clamped to instanceCount.
            // Example: with stride 16 and bits 2 to 4 and 7 set, it writes bytes 32 to 80, then
            // bytes 112 to 128.
            for (var i = this.changed.nextSetBit(0); i >= 0 && i < this.instanceCount(); i = this.changed.nextSetBit(end)) {
                end = Math.min(this.instanceCount(), this.changed.nextClearBit(i));
                var begin = i * this.instanceStride;
                var size = (end - i) * this.instanceStride;
                encoder.writeToBuffer(
                        this.arena.buffer().slice(this.offset + begin, size),
                        MemoryUtil.memByteBuffer(this.slabBlocks[0] + begin, Math.toIntExact(size)));
            }
            // Clears every bit, including any at or past instanceCount that the loop skipped.
            this.changed.clear();
        }
    }

    public void prepareInstanceTexels() {
        this.updateBuffer();
    }

    @Override
    public void delete() {
        // Frees only while a region is held, and zeroes allocatedBytes so a later delete or update
        // does not free the same region again.
        if (this.allocatedBytes != 0) {
            this.arena.free(this.offset, this.allocatedBytes);
            this.allocatedBytes = 0;
        }
        super.delete();
    }
}
