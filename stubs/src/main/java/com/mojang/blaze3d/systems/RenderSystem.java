// Stand-in for blaze3d's RenderSystem: the device in use and the render thread, compiled pipelines, shared samplers, sequential index buffers and the frame's default uniform blocks.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;

/**
 * The default uniform blocks, std140: {@code Projection {mat4 ProjMat}}, {@code Fog {vec4
 * FogColor; float FogStart; float FogEnd}}, {@code Lighting {vec3 Light0Direction; vec3
 * Light1Direction}}, {@code Globals {ivec2 ScreenSize; float GameTime}} and the per-draw
 * {@code DynamicTransforms {mat4 ModelViewMat; vec4 ColorModulator}}.
 */
public final class RenderSystem {
	private static final Map<RenderPipeline, CompiledRenderPipeline> PIPELINES = new IdentityHashMap<>();
	private static final Map<String, GpuSampler> SAMPLERS = new HashMap<>();
	private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
	private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
	private static GpuDevice device;
	private static Thread renderThread;
	private static ShaderSource shaderSource;
	private static GpuBuffer projection;
	private static GpuBuffer fog;
	private static GpuBuffer lights;
	private static GpuBuffer globals;

	private RenderSystem() {
	}

	/** Made by the game at start, on the thread that renders from then on; pipelines take their shaders from the source. */
	public static void initRenderer(GpuDevice device, ShaderSource shaderSource) {
		RenderSystem.device = device;
		RenderSystem.shaderSource = shaderSource;
		renderThread = Thread.currentThread();
		projection = uniformBuffer("Projection", 64);
		fog = uniformBuffer("Fog", 32);
		lights = uniformBuffer("Lighting", 32);
		globals = uniformBuffer("Globals", 16);
		write(lights, buffer -> buffer.putFloat(0.2F).putFloat(1.0F).putFloat(-0.7F).putFloat(0.0F)
				.putFloat(-0.2F).putFloat(1.0F).putFloat(0.7F).putFloat(0.0F));
	}

	public static GpuDevice getDevice() {
		return device;
	}

	public static boolean isOnRenderThread() {
		return Thread.currentThread() == renderThread;
	}

	public static void assertOnRenderThread() {
		if (!isOnRenderThread()) {
			throw new IllegalStateException("Rendersystem called from wrong thread");
		}
	}

	public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
		var compiled = getCompiledPipelineNullable(pipeline);
		if (compiled == null) {
			throw new IllegalStateException("Pipeline " + pipeline.getLocation() + " did not compile");
		}
		return compiled;
	}

	/** The pipeline compiled once with the game's shaders; null when it does not compile. */
	public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
		var compiled = PIPELINES.get(pipeline);
		if (compiled == null) {
			try {
				compiled = device.precompilePipeline(pipeline, shaderSource);
			} catch (RuntimeException e) {
				System.out.println("[Minecraft] Pipeline " + pipeline.getLocation() + " failed to compile: " + e.getMessage());
				return null;
			}
			PIPELINES.put(pipeline, compiled);
		}
		return compiled;
	}

	/** Binds the frame's projection, fog, lighting and globals blocks. */
	public static void bindDefaultUniforms(RenderPass pass) {
		pass.setUniform("Projection", getProjectionMatrixBuffer());
		pass.setUniform("Fog", getShaderFog());
		pass.setUniform("Lighting", getShaderLights());
		pass.setUniform("Globals", getGlobalSettingsUniform().slice());
	}

	public static void setProjectionMatrix(Matrix4fc matrix) {
		write(projection, buffer -> matrix.get(buffer).position(64));
	}

	public static void setShaderFog(Vector4fc color, float start, float end) {
		write(fog, buffer -> buffer.putFloat(color.x()).putFloat(color.y()).putFloat(color.z()).putFloat(color.w()).putFloat(start).putFloat(end));
	}

	public static void setGlobals(int screenWidth, int screenHeight, float gameTime) {
		write(globals, buffer -> buffer.putInt(screenWidth).putInt(screenHeight).putFloat(gameTime));
	}

	public static GpuBufferSlice getProjectionMatrixBuffer() {
		return projection.slice();
	}

	public static GpuBufferSlice getShaderFog() {
		return fog.slice();
	}

	public static GpuBufferSlice getShaderLights() {
		return lights.slice();
	}

	public static GlobalSettingsUniform getGlobalSettingsUniform() {
		return () -> globals.slice();
	}

	public static DynamicUniforms getDynamicUniforms() {
		return transform -> {
			var data = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder());
			transform.get(data);
			data.position(64).putFloat(1.0F).putFloat(1.0F).putFloat(1.0F).putFloat(1.0F).flip();
			return device.createCommandEncoder().transientMemory().uploadGpu(data, device.getDeviceInfo().limits().minUniformOffsetAlignment(), 80);
		};
	}

	public static Matrix4fStack getModelViewStack() {
		return MODEL_VIEW;
	}

	public static SamplerCache getSamplerCache() {
		return new SamplerCache();
	}

	/** Indices 0, 1, 2, ... drawing the topology's primitives in order (quads as two triangles). */
	public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
		return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
	}

	private static GpuBuffer uniformBuffer(String name, int size) {
		return device.createBuffer(() -> name, GpuDevice.BUFFER_UNIFORM | GpuDevice.BUFFER_COPY_DST, size);
	}

	private static void write(GpuBuffer buffer, java.util.function.Consumer<ByteBuffer> writer) {
		var data = ByteBuffer.allocateDirect((int) buffer.size()).order(ByteOrder.nativeOrder());
		writer.accept(data);
		data.clear();
		device.createCommandEncoder().writeToBuffer(buffer.slice(), data);
	}

	/** The globals block's slice. */
	public interface GlobalSettingsUniform {
		GpuBufferSlice slice();
	}

	/** Per-draw transforms, uploaded to transient memory. */
	public interface DynamicUniforms {
		GpuBufferSlice writeTransform(Matrix4f modelView);
	}

	/** The samplers shared by every caller, made once per kind. */
	public static final class SamplerCache {
		public GpuSampler getClampToEdge(FilterMode filter) {
			return sampler(false, filter, false);
		}

		public GpuSampler getRepeat(FilterMode filter) {
			return sampler(true, filter, false);
		}

		public GpuSampler getRepeat(FilterMode filter, boolean mipmaps) {
			return sampler(true, filter, mipmaps);
		}

		private static GpuSampler sampler(boolean repeat, FilterMode filter, boolean mipmaps) {
			return SAMPLERS.computeIfAbsent(repeat + " " + filter + " " + mipmaps, key -> device.createSampler(repeat, filter, mipmaps));
		}
	}

	/** A growing index buffer of one topology's sequential indices, 32-bit. */
	public static final class AutoStorageIndexBuffer {
		private final PrimitiveTopology topology;
		private GpuBuffer buffer;
		private int indices;

		private AutoStorageIndexBuffer(PrimitiveTopology topology) {
			this.topology = topology;
		}

		/** Grows the buffer to hold at least the index count. */
		public void ensureStorage(int indexCount) {
			if (buffer != null && indices >= indexCount) {
				return;
			}
			indices = Math.max(indexCount, Math.max(6, indices * 2));
			var data = ByteBuffer.allocateDirect(indices * 4).order(ByteOrder.nativeOrder());
			for (int i = 0; i < indices; i++) {
				int quad = i / 6;
				int corner = new int[] {0, 1, 2, 2, 3, 0}[i % 6];
				data.putInt(topology == PrimitiveTopology.QUADS ? quad * 4 + corner : i);
			}
			data.flip();
			if (buffer != null) {
				buffer.close();
			}
			buffer = device.createBuffer(() -> "sequential " + topology, GpuDevice.BUFFER_INDEX, data);
		}

		public GpuBuffer getBuffer() {
			ensureStorage(6);
			return buffer;
		}

		public IndexType type() {
			// This stub always gives 32-bit indices. Minecraft's buffer starts with 16-bit indices
			// and switches to 32-bit only once the index count no longer fits in 16 bits.
			return IndexType.INT;
		}
	}
}
