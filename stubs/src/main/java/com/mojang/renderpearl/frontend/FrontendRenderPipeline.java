// Stand-in for renderpearl's FrontendRenderPipeline: a render pipeline compiled for the Vulkan device: its backend pipeline and the binding of each named uniform.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;

public class FrontendRenderPipeline implements CompiledRenderPipeline {
	private final String label;
	private final VulkanRenderPipeline backend;
	private final Object2IntMap<String> uniformIndices;
	private final List<BindGroupLayout.UniformDescription> uniforms;
	private boolean closed;

	/**
	 * The backend pipeline, built for the vertex formats, colour targets (null for an unused slot),
	 * depth use and push-constant bytes given; each uniform's binding is its index in the map.
	 */
	public FrontendRenderPipeline(String label, VulkanRenderPipeline backend, List<VertexFormat> vertexFormats,
			Object2IntMap<String> uniformIndices, List<BindGroupLayout.UniformDescription> uniforms, List<ColorTargetState> colorTargets,
			boolean wantsDepthTexture, int pushConstantSize) {
		this.label = label;
		this.backend = backend;
		this.uniformIndices = uniformIndices;
		this.uniforms = uniforms;
	}

	public VulkanRenderPipeline backend() {
		return backend;
	}

	/** The uniforms the pipeline binds. */
	public List<BindGroupLayout.UniformDescription> uniforms() {
		return uniforms;
	}

	/** The binding of the named uniform, -1 when the pipeline has none of that name. */
	public int uniformIndex(String name) {
		return uniformIndices.containsKey(name) ? uniformIndices.getInt(name) : -1;
	}

	/** Destroys the backend pipeline, once. */
	public void close() {
		if (!closed) {
			closed = true;
			backend.destroy();
		}
	}

	@Override
	public String toString() {
		return "FrontendRenderPipeline[" + label + "]";
	}
}
