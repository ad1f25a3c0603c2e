// Stand-in for renderpearl's backend device: the OpenGL or Vulkan device behind the frontend's GpuDevice.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

public interface GpuDeviceBackend {
	CommandEncoderBackend createCommandEncoder();

	GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int layers, int mips);

	GpuTextureView createTextureView(GpuTexture texture);

	GpuBuffer createBuffer(Supplier<String> label, int usage, long size);

	GpuSampler createSampler(boolean repeat, FilterMode filter, boolean mipmaps);

	CompiledRenderPipeline compilePipeline(RenderPipeline pipeline, ShaderSource source);

	DeviceInfo getDeviceInfo();

	void close();
}
