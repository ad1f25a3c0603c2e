// Stand-in for renderpearl's BackendRenderPipeline: a render pipeline as a backend builds it, and what it is built from.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.util.List;
import java.util.Map;

public interface BackendRenderPipeline {
	/** Frees the backend's objects. */
	void destroy();

	/**
	 * A pipeline's SPIR-V stages (bindings already numbered), vertex buffers and attributes, its
	 * uniforms (uniform i at binding i) and the formats texel buffers are read in, its fixed state,
	 * its colour targets (null for an unused slot), the depth format of its depth variant, the
	 * depth-stencil format of its stencil variant (null for none) and its push-constant bytes.
	 */
	record CreateInfo(String label, Map<ShaderType, SpvModule> shaders, List<VertexBuffer> vertexBuffers, List<AttribBinding> attributes,
			List<BindGroupLayout.UniformDescription> uniforms, Map<String, GpuFormat> texelBufferFormats, PrimitiveTopology topology,
			PolygonMode polygonMode, boolean cull, DepthStencilState depthStencil, List<ColorTargetState> colorTargets, GpuFormat depthFormat,
			GpuFormat stencilFormat, int pushConstantSize) {
		/** A vertex attribute at a shader location, read from a buffer slot at an offset within each element. */
		public record AttribBinding(int bufferSlot, int location, int offset, GpuFormat format) {
		}

		/** A vertex buffer slot: its element stride, and its step rate (0 per vertex, n per n instances). */
		public record VertexBuffer(int bufferSlot, int stride, int stepRate) {
		}
	}
}
