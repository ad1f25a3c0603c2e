// Stand-in for modern Minecraft's DynamicGpuDataStorageMapped: a uniform buffer ring of fixed-size blocks, a number of slots per frame, made on first write.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> implements DynamicGpuDataStorage, AutoCloseable {
	private final String label;
	private final int blockSize;
	private final int slotsPerFrame;
	private final int framesInFlight;
	private GpuBuffer buffer;
	private long stride;
	private int frame;
	private int used;

	/** Blocks of blockSize bytes; slotsPerFrame writes per frame; framesInFlight frames' slots before one is reused. */
	public DynamicGpuDataStorageMapped(String label, int blockSize, int slotsPerFrame, int framesInFlight) {
		this.label = label;
		this.blockSize = blockSize;
		this.slotsPerFrame = slotsPerFrame;
		this.framesInFlight = Math.max(1, framesInFlight);
	}

	/** Moves on to the next frame's slots. */
	public void endFrame() {
		frame = (frame + 1) % framesInFlight;
		used = 0;
	}

	/** Writes the data into the frame's next slot; its slice is valid until the slot comes round again. */
	public GpuBufferSlice writeData(T data) {
		var device = RenderSystem.getDevice();
		if (buffer == null) {
			int alignment = device.getDeviceInfo().limits().minUniformOffsetAlignment();
			stride = (blockSize + alignment - 1L) / alignment * alignment;
			buffer = device.createBuffer(() -> label, GpuDevice.BUFFER_UNIFORM | GpuDevice.BUFFER_COPY_DST, stride * slotsPerFrame * framesInFlight);
		}
		if (used == slotsPerFrame) {
			throw new IllegalStateException(label + ": more than " + slotsPerFrame + " writes in one frame");
		}
		var bytes = ByteBuffer.allocateDirect(blockSize).order(ByteOrder.nativeOrder());
		data.write(bytes);
		bytes.clear();
		var slice = buffer.slice(((long) frame * slotsPerFrame + used++) * stride, blockSize);
		device.createCommandEncoder().writeToBuffer(slice, bytes);
		return slice;
	}

	@Override
	public void close() {
		if (buffer != null) {
			buffer.close();
			buffer = null;
		}
	}
}
