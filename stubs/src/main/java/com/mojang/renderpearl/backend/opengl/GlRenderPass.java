// Stand-in for renderpearl's OpenGL render pass: draws into the cached framebuffer of a descriptor's attachments, with the uniforms, vertex and index buffers set on it bound at each draw.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL45C;

import static org.lwjgl.opengl.GL11C.*;

final class GlRenderPass implements RenderPassBackend {
	/** What binds each named uniform for the pipeline in use. */
	private final Map<String, Consumer<GlRenderPipeline>> uniforms = new HashMap<>();
	/** The uniforms not yet bound for the pipeline in use. */
	private final Set<String> dirty = new HashSet<>();
	private GlBuffer[] vertexBuffers = new GlBuffer[0];
	private GlBuffer indexBuffer;
	private IndexType indexType = IndexType.INT;
	private GlRenderPipeline pipeline;

	/** Binds the attachments' framebuffer, sets viewport and scissor to the render area and clears the attachments that carry a clear value. */
	GlRenderPass(FrameBufferCache framebuffers, RenderPassDescriptor descriptor) {
		var colors = descriptor.colorAttachments().stream().map(a -> a == null ? null : (GlTextureView) a.textureView()).toList();
		var depth = descriptor.depthAttachment();
		int fbo = framebuffers.get(colors, depth == null ? null : (GlTextureView) depth.textureView());
		GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
		var area = descriptor.renderArea();
		glViewport(area.x(), area.y(), area.width(), area.height());
		glEnable(GL_SCISSOR_TEST);
		glScissor(area.x(), area.y(), area.width(), area.height());
		for (int i = 0; i < colors.size(); i++) {
			var attachment = descriptor.colorAttachments().get(i);
			if (attachment == null || attachment.clear().isEmpty()) {
				continue;
			}
			var c = attachment.clear().get();
			GL30C.glColorMaski(i, true, true, true, true);
			var format = attachment.textureView().texture().getFormat();
			int[] integers = {(int) c.x(), (int) c.y(), (int) c.z(), (int) c.w()};
			switch (GlConst.isInteger(format) ? format.componentType() : GpuFormat.ComponentType.FLOAT_32) {
				case UINT_8, UINT_16, UINT_32 -> GL45C.glClearNamedFramebufferuiv(fbo, GL_COLOR, i, integers);
				case SINT_8, SINT_16, SINT_32 -> GL45C.glClearNamedFramebufferiv(fbo, GL_COLOR, i, integers);
				default -> GL45C.glClearNamedFramebufferfv(fbo, GL_COLOR, i, new float[] {c.x(), c.y(), c.z(), c.w()});
			}
		}
		if (depth != null && depth.clear().isPresent()) {
			glDepthMask(true);
			float value = (float) depth.clear().getAsDouble();
			if (GlConst.hasStencil(depth.textureView().texture().getFormat())) {
				GL45C.glClearNamedFramebufferfi(fbo, GL30C.GL_DEPTH_STENCIL, 0, value, 0);
			} else {
				GL45C.glClearNamedFramebufferfv(fbo, GL_DEPTH, 0, new float[] {value});
			}
		}
	}

	@Override
	public void setPipeline(CompiledRenderPipeline pipeline) {
		this.pipeline = (GlRenderPipeline) pipeline;
		this.pipeline.apply();
		dirty.addAll(uniforms.keySet());
	}

	@Override
	public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
		uniforms.put(name, p -> p.bind(name, (GlTextureView) texture, (GlDevice.GlSampler) sampler));
		dirty.add(name);
	}

	@Override
	public void setUniform(String name, GpuBufferSlice buffer) {
		uniforms.put(name, p -> p.bind(name, buffer));
		dirty.add(name);
	}

	@Override
	public void setVertexBuffer(int slot, GpuBuffer buffer) {
		if (slot >= vertexBuffers.length) {
			vertexBuffers = Arrays.copyOf(vertexBuffers, slot + 1);
		}
		vertexBuffers[slot] = (GlBuffer) buffer;
	}

	@Override
	public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
		indexBuffer = (GlBuffer) buffer;
		indexType = type;
	}

	/** Binds the uniforms set since the last draw (all of them after a pipeline change) and the vertex buffers. */
	private void prepare() {
		if (pipeline == null) {
			throw new IllegalStateException("Draw without a pipeline");
		}
		for (var name : dirty) {
			uniforms.get(name).accept(pipeline);
		}
		dirty.clear();
		var formats = pipeline.pipeline().getVertexFormatBindings();
		for (int slot = 0; slot < Math.min(formats.size(), vertexBuffers.length); slot++) {
			if (formats.get(slot) != null && vertexBuffers[slot] != null) {
				GL45C.glVertexArrayVertexBuffer(pipeline.vao(), slot, vertexBuffers[slot].handle(), 0, formats.get(slot).getVertexSize());
			}
		}
	}

	@Override
	public void draw(int vertexCount, int instanceCount, int firstVertex, int baseInstance) {
		prepare();
		GL42C.glDrawArraysInstancedBaseInstance(GlConst.toGl(pipeline.pipeline().getPrimitiveTopology(), false), firstVertex, vertexCount,
				instanceCount, baseInstance);
	}

	@Override
	public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance) {
		prepare();
		if (indexBuffer == null) {
			throw new IllegalStateException("Indexed draw without an index buffer");
		}
		GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.handle());
		GL42C.glDrawElementsInstancedBaseVertexBaseInstance(GlConst.toGl(pipeline.pipeline().getPrimitiveTopology(), true), indexCount,
				GlConst.toGl(indexType), (long) firstIndex * (indexType == IndexType.INT ? 4 : 2), instanceCount, baseVertex, baseInstance);
	}

	/** Back to the default framebuffer, no program or vertex array, no scissor, every channel and depth writable. */
	@Override
	public void close() {
		GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
		GL30C.glBindVertexArray(0);
		GL20C.glUseProgram(0);
		glDisable(GL_SCISSOR_TEST);
		glColorMask(true, true, true, true);
		glDepthMask(true);
	}
}
