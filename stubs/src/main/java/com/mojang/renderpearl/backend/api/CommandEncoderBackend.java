// Stand-in for renderpearl's backend command encoder: what a backend (OpenGL or Vulkan) records for the frontend's CommandEncoder.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.nio.ByteBuffer;

public interface CommandEncoderBackend {
	RenderPassBackend createRenderPass(RenderPassDescriptor descriptor);

	void writeToBuffer(GpuBufferSlice destination, ByteBuffer data);

	void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination);

	void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mip, int destX, int destY, int sourceX, int sourceY,
			int width, int height);

	GpuFence createFence();
}
