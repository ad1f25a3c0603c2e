// Stand-in for Iris's CompositeProgram: a full-screen pack program (composite, final) drawn as a quad into a set of targets, its pipeline made for their formats when they are first drawn to.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.*;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.*;
import java.util.*;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.*;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.framebuffer.ViewportData;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.*;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.*;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector2i;

public class CompositeProgram {
	/** The quad's vertices: position (vaPosition) and texture coordinate (vaUV0), both 0..1. */
	private static final VertexFormat QUAD = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT).addAttribute("UV0", GpuFormat.RG32_FLOAT).build();

	private String name;
	private final List<BlendMode> blends;
	private final ProgramResources resources;
	private final BufferUniformHolder uniforms;
	private final GraphicsShader shader;
	private GraphicsPipeline pipeline;
	private GpuBuffer vertices;
	private GpuBuffer quadIndices;

	/** Compiles the stages for the plan's attachments (null: outputs keep their locations), blends given per attachment. */
	public CompositeProgram(PackSamplers samplers, String name, Map<PatchShaderType, String> sources, ColorAttachmentPlan.Output outputs, List<BlendMode> blends) {
		this.name = name;
		this.blends = blends;
		var layout = VulkanShaderPatcher.discover(sources).layout();
		uniforms = new BufferUniformHolder(layout);
		uniforms.useFrameUniforms(IrisRenderingPipeline.FRAME_UNIFORMS);
		CommonUniforms.addDynamicUniforms(uniforms, FogMode.OFF);
		resources = new ProgramResources(samplers, layout);
		shader = Iris.getRenderBackend().createGraphicsShader(name, TransformPatcher.patchProgram(name, sources, resources, uniforms, outputs), resources, uniforms);
		var data = ByteBuffer.allocateDirect(4 * 20).order(ByteOrder.nativeOrder());
		for (float[] corner : new float[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
			data.putFloat(corner[0]).putFloat(corner[1]).putFloat(0.0F).putFloat(corner[0]).putFloat(corner[1]);
		}
		vertices = RenderSystem.getDevice().createBuffer(() -> name + " quad", 0xFF, data.flip());
		var indices = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
		indices.asShortBuffer().put(new short[] {0, 1, 2, 2, 3, 0});
		quadIndices = RenderSystem.getDevice().createBuffer(() -> name + " quad indices", 0xFF, indices);
	}

	/** The program's samplers, to bind more before it is first drawn. */
	public SamplerHolder getSamplers() {
		return resources;
	}

	public BufferUniformHolder getUniforms() {
		return uniforms;
	}

	/** Makes the pipeline for the targets' formats, unless the current one has them. */
	public void prepare(List<GpuTextureView> targets) {
		var formats = targets.stream().map(view -> view.texture().getFormat()).toList();
		if (pipeline != null && pipeline.framebuffer().colorFormats().equals(formats)) {
			return;
		}
		if (pipeline != null) {
			Iris.getRenderBackend().retire(pipeline::close);
		}
		var state = RenderPipeline.builder().withLocation(net.minecraft.resources.Identifier.fromNamespaceAndPath("iris", name)).withCull(false)
				.withVertexBinding(0, QUAD).build();
		var attributes = WorldShaderTransformer.attributes(shader.getSource().sources().get(PatchShaderType.VERTEX), List.of(QUAD));
		var blends = new java.util.ArrayList<>(this.blends);
		while (blends.size() < formats.size()) {
			blends.add(null);
		}
		pipeline = shader.createPipeline(new PipelineState(new FramebufferDescription(formats, null), blends,
				attributes.stream().filter(attribute -> attribute.binding() == 0).toList(), 0, state, false, null, List.of(QUAD)));
	}

	/** Draws the quad into the targets over the viewport's part of them. */
	public void draw(List<GpuTextureView> targets, ViewportData viewport, long tick, long frame) {
		prepare(targets);
		uniforms.update(tick, frame);
		int width = targets.getFirst().getWidth(0);
		int height = targets.getFirst().getHeight(0);
		try (var pass = Iris.getRenderBackend().createRenderPass(name, pipeline.framebuffer(), targets, null, new Vector2i(width, height))) {
			pass.setViewport((int) (viewport.viewportX() * width), (int) (viewport.viewportY() * height), (int) (width * viewport.scale()),
					(int) (height * viewport.scale()));
			pass.setVertexBuffer(0, vertices.slice());
			pass.setIndexBuffer(quadIndices, IndexType.SHORT);
			pass.bindPipeline(pipeline);
			pass.drawIndexed(6, 1, 0, 0, 0);
		}
	}

	public void destroy() {
		var backend = Iris.getRenderBackend();
		if (pipeline != null) {
			backend.retire(pipeline::close);
		}
		backend.retire(shader::close);
		backend.retire(vertices::close);
		backend.retire(quadIndices::close);
	}
}
