/*
 * Contract for replay resource sets: prepare a capture, snapshot, materialize and advance a layer,
 * restore and close. The snapshot, materialize and advance steps each take an index buffer and an
 * indirect command.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

interface ExperimentalReplayResources extends AutoCloseable {
    void prepareCapture();

    void snapshot(GpuBuffer indices, GpuBufferSlice command);

    void materialize(int layer, GpuBuffer indices, GpuBufferSlice command);

    void advance(int layer, GpuBuffer indices, GpuBufferSlice command);

    void restore();

    @Override
    void close();
}
