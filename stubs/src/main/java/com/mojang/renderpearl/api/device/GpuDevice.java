// Stand-in for renderpearl's GpuDevice: makes the device's encoders, textures, views, buffers, samplers and compiled pipelines.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public interface GpuDevice extends AutoCloseable {
	/** Texture usages (bits). */
	int TEXTURE_COPY_DST = 1;
	int TEXTURE_COPY_SRC = 2;
	int TEXTURE_BINDING = 4;
	int TEXTURE_RENDER_ATTACHMENT = 8;
	/** Buffer usages (bits). */
	int BUFFER_MAP_READ = 1;
	int BUFFER_MAP_WRITE = 2;
	int BUFFER_COPY_DST = 8;
	int BUFFER_COPY_SRC = 16;
	int BUFFER_VERTEX = 32;
	int BUFFER_INDEX = 64;
	int BUFFER_UNIFORM = 128;

	CommandEncoder createCommandEncoder();

	GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int layers, int mips);

	GpuTextureView createTextureView(GpuTexture texture);

	GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data);

	GpuBuffer createBuffer(Supplier<String> label, int usage, long size);

	GpuSampler createSampler(boolean repeat, FilterMode filter, boolean mipmaps);

	/** The pipeline compiled with shaders from the source. */
	CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline, ShaderSource source);

	DeviceInfo getDeviceInfo();

	@Override
	void close();
}
