// Stand-in for renderpearl's CommandEncoder: records render passes, buffer writes and copies, texture copies and fences on the device, in order, on the render thread.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.nio.ByteBuffer;

public interface CommandEncoder {
	RenderPass createRenderPass(RenderPassDescriptor descriptor);

	void writeToBuffer(GpuBufferSlice destination, ByteBuffer data);

	void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination);

	void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mip, int destX, int destY, int sourceX, int sourceY,
			int width, int height);

	GpuFence createFence();

	/** The frame's memory for short-lived data such as uniforms. */
	TransientMemory transientMemory();

	interface TransientMemory {
		/** Copies the data to the device at an offset that is a multiple of alignment, taking at least minSize bytes. */
		GpuBufferSlice uploadGpu(ByteBuffer data, int alignment, int minSize);
	}
}
