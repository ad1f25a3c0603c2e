// Stand-in for renderpearl's GlDevice: the OpenGL 4.5 backend device, made by reflection with the game's context current; makes textures, views, buffers, samplers and compiled pipelines with direct state access.
package com.mojang.renderpearl.backend.opengl;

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
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

import java.util.function.Supplier;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL45C;

public class GlDevice implements GpuDeviceBackend {
	private final FrameBufferCache framebuffers = new FrameBufferCache();
	private final GlCommandEncoder encoder = new GlCommandEncoder(framebuffers);
	private final DeviceInfo info;

	/** Runs on the render thread with the game's GL 4.5 context current. */
	public GlDevice() {
		var caps = GL.getCapabilities();
		info = new DeviceInfo(false, new DeviceInfo.Features(caps.GL_ARB_shader_draw_parameters), new DeviceInfo.HintsAndWorkarounds(false),
				new DeviceInfo.Limits(GL11C.glGetInteger(GL30C.GL_MAX_COLOR_ATTACHMENTS), GL11C.glGetInteger(GL31C.GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT)));
	}

	@Override
	public CommandEncoderBackend createCommandEncoder() {
		return encoder;
	}

	@Override
	public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int layers, int mips) {
		int id = GL45C.glCreateTextures(layers > 1 ? GL30C.GL_TEXTURE_2D_ARRAY : GL11C.GL_TEXTURE_2D);
		if (layers > 1) {
			GL45C.glTextureStorage3D(id, mips, GlConst.toGlInternalId(format), width, height, layers);
		} else {
			GL45C.glTextureStorage2D(id, mips, GlConst.toGlInternalId(format), width, height);
		}
		GL45C.glTextureParameteri(id, GL12C.GL_TEXTURE_MAX_LEVEL, mips - 1);
		GL43C.glObjectLabel(GL11C.GL_TEXTURE, id, label);
		return new GlTexture(usage, label, format, width, height, layers, mips, id, framebuffers);
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		var gl = (GlTexture) texture;
		return new GlTextureView(gl, 0, gl.mips(), gl.cache());
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
		return new GlBuffer(label.get(), size);
	}

	@Override
	public GpuSampler createSampler(boolean repeat, FilterMode filter, boolean mipmaps) {
		return new GlSampler(repeat, filter, mipmaps);
	}

	@Override
	public CompiledRenderPipeline compilePipeline(RenderPipeline pipeline, ShaderSource source) {
		return GlRenderPipeline.compile(pipeline, source);
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return info;
	}

	/** Deletes the cached framebuffers. */
	@Override
	public void close() {
		framebuffers.close();
	}

	/** A sampler object: repeating or clamped to the edge, nearest filtering, with or without mipmaps. */
	static final class GlSampler extends GpuSampler {
		private final int id = GL45C.glCreateSamplers();

		GlSampler(boolean repeat, FilterMode filter, boolean mipmaps) {
			int wrap = repeat ? GL11C.GL_REPEAT : GL12C.GL_CLAMP_TO_EDGE;
			GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_WRAP_S, wrap);
			GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_WRAP_T, wrap);
			GL33C.glSamplerParameteri(id, GL12C.GL_TEXTURE_WRAP_R, wrap);
			int nearest = switch (filter) {
				case NEAREST -> GL11C.GL_NEAREST;
			};
			GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_MAG_FILTER, nearest);
			GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_MIN_FILTER, mipmaps ? GL11C.GL_NEAREST_MIPMAP_LINEAR : nearest);
		}

		int id() {
			return id;
		}

		@Override
		public void close() {
			GL33C.glDeleteSamplers(id);
		}
	}
}
