package dev.engine_room.flywheel.backend.engine.instancing;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.backend.engine.AbstractInstancer;
import dev.engine_room.flywheel.backend.engine.InstancerKey;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Keeps its instances' data on the CPU, written in the instance type's layout into one native
 * block ({@code slabBlocks[0]}), and in a per-instance vertex buffer of its own when drawn by
 * the instancing engine.
 */
public class InstancedInstancer<I extends Instance> extends AbstractInstancer<I> {
	public final long instanceStride;
	/**
	 * This holds the native address of the slab; it is 0 until the first growth.
	 */
	public long[] slabBlocks = {0};
	private int slabCapacity;
	private final List<InstancedDraw> draws = new ArrayList<>();
	private @Nullable GpuBuffer buffer;

	public InstancedInstancer(InstancerKey<I> key, Recreate<I> recreate) {
		super(key, recreate);
		instanceStride = type.format().getVertexSize();
	}

	/**
	 * Drops deleted instances and writes the changed ones to the slab; the changed bits stay set
	 * for the GPU upload. Null when nothing changed.
	 */
	public synchronized @Nullable BitSet prepareUpload() {
		removeDeletedInstances();
		if (changed.isEmpty()) {
			return null;
		}
		int count = instances.size();
		if (count > slabCapacity) {
			// The slab at least doubles: capacity 10 with 11 instances becomes 20. The first
			// growth takes exactly the count.
			slabCapacity = Math.max(count, slabCapacity * 2);
			slabBlocks[0] = MemoryUtil.nmemRealloc(slabBlocks[0], slabCapacity * instanceStride);
		}
		// Changed bits at or past the instance count are not written.
		for (int i = changed.nextSetBit(0); i >= 0 && i < count; i = changed.nextSetBit(i + 1)) {
			type.write(slabBlocks[0] + i * instanceStride, instances.get(i));
		}
		// The bits are returned still set; upload() clears them after copying to the GPU.
		return changed;
	}

	/**
	 * Brings the per-instance vertex buffer up to date; it is recreated (whole) when it grows.
	 */
	public synchronized @Nullable GpuBuffer upload() {
		if (prepareUpload() != null) {
			long bytes = instanceCount() * instanceStride;
			var encoder = RenderSystem.getDevice().createCommandEncoder();
			if (buffer == null || buffer.size() < bytes) {
				if (buffer != null) {
					buffer.close();
				}
				// The buffer is sized at twice the need and at least 256 bytes: 100 instances of
				// 32 bytes give 6400.
				buffer = RenderSystem.getDevice().createBuffer(() -> "flywheel instances", GpuDevice.BUFFER_VERTEX | GpuDevice.BUFFER_COPY_DST, Math.max(bytes * 2, 256));
				// A new buffer holds nothing, so every instance must be copied into it.
				changed.set(0, instanceCount());
			}
			// Each run of consecutive changed instances is one write. Changed 2, 3, 4 and 7 give
			// two writes, [2,5) and [7,8).
			for (int i = changed.nextSetBit(0); i >= 0; ) {
				int end = changed.nextClearBit(i);
				encoder.writeToBuffer(buffer.slice(i * instanceStride, (end - i) * instanceStride),
						MemoryUtil.memByteBuffer(slabBlocks[0] + i * instanceStride, (int) ((end - i) * instanceStride)));
				i = changed.nextSetBit(end);
			}
			changed.clear();
		}
		return buffer;
	}

	public List<InstancedDraw> draws() {
		return draws;
	}

	public void addDrawCall(InstancedDraw draw) {
		draws.add(draw);
	}

	@Override
	public synchronized void delete() {
		super.delete();
		draws.forEach(InstancedDraw::delete);
		if (buffer != null) {
			buffer.close();
			buffer = null;
		}
		MemoryUtil.nmemFree(slabBlocks[0]);
		// This is reset with the capacity, so a later prepareUpload allocates a fresh block.
		slabBlocks[0] = 0;
		slabCapacity = 0;
	}
}
