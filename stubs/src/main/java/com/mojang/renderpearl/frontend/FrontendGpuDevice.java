// Stand-in for renderpearl's FrontendGpuDevice: the GpuDevice the game and the mods use, over the backend (OpenGL or Vulkan) chosen at start; its encoders' render passes are FrontendRenderPasses.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class FrontendGpuDevice implements GpuDevice {
	/** Bytes of the ring that transient uploads (per-draw uniforms) go to. */
	private static final int TRANSIENT_BYTES = 1 << 22;

	private final GpuDeviceBackend backend;
	private GpuBuffer transientBuffer;
	private long transientOffset;

	public FrontendGpuDevice(GpuDeviceBackend backend) {
		this.backend = backend;
	}

	public GpuDeviceBackend backend() {
		return backend;
	}

	@Override
	public CommandEncoder createCommandEncoder() {
		return new Encoder(backend.createCommandEncoder());
	}

	@Override
	public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int layers, int mips) {
		return backend.createTexture(label, usage, format, width, height, layers, mips);
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		return backend.createTextureView(texture);
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
		var buffer = backend.createBuffer(label, usage | BUFFER_COPY_DST, data.remaining());
		backend.createCommandEncoder().writeToBuffer(buffer.slice(), data);
		return buffer;
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
		return backend.createBuffer(label, usage, size);
	}

	@Override
	public GpuSampler createSampler(boolean repeat, FilterMode filter, boolean mipmaps) {
		return backend.createSampler(repeat, filter, mipmaps);
	}

	@Override
	public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline, ShaderSource source) {
		return backend.compilePipeline(pipeline, source);
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return backend.getDeviceInfo();
	}

	@Override
	public void close() {
		if (transientBuffer != null) {
			transientBuffer.close();
		}
		backend.close();
	}

	/** Puts the data in the transient ring (starting over at its end) and returns its slice. */
	private GpuBufferSlice uploadTransient(CommandEncoderBackend encoder, ByteBuffer data, int alignment, int minSize) {
		if (transientBuffer == null) {
			transientBuffer = backend.createBuffer(() -> "transient memory", BUFFER_UNIFORM | BUFFER_COPY_DST, TRANSIENT_BYTES);
		}
		long size = Math.max(data.remaining(), minSize);
		long offset = (transientOffset + alignment - 1) / alignment * alignment;
		if (offset + size > TRANSIENT_BYTES) {
			offset = 0;
		}
		transientOffset = offset + size;
		var slice = transientBuffer.slice(offset, size);
		encoder.writeToBuffer(transientBuffer.slice(offset, data.remaining()), data);
		return slice;
	}

	/** The frontend's encoder over the backend's. */
	private final class Encoder implements CommandEncoder {
		private final CommandEncoderBackend encoder;

		private Encoder(CommandEncoderBackend encoder) {
			this.encoder = encoder;
		}

		@Override
		public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
			return new FrontendRenderPass(encoder.createRenderPass(descriptor), backend instanceof VulkanDevice vulkan ? vulkan : null,
					descriptor.colorAttachments(), descriptor.depthAttachment() != null, () -> {
					}, descriptor.renderArea());
		}

		@Override
		public void writeToBuffer(GpuBufferSlice destination, ByteBuffer data) {
			encoder.writeToBuffer(destination, data);
		}

		@Override
		public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination) {
			encoder.copyToBuffer(source, destination);
		}

		@Override
		public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mip, int destX, int destY, int sourceX,
				int sourceY, int width, int height) {
			encoder.copyTextureToTexture(source, destination, mip, destX, destY, sourceX, sourceY, width, height);
		}

		@Override
		public GpuFence createFence() {
			return encoder.createFence();
		}

		@Override
		public TransientMemory transientMemory() {
			return (data, alignment, minSize) -> uploadTransient(encoder, data, alignment, minSize);
		}
	}
}
