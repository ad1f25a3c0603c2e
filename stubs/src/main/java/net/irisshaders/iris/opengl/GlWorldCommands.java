// Stand-in for Iris's GlWorldCommands: an Iris pass on OpenGL: a framebuffer of the pass's targets, the bound pipeline's state and resources applied before each draw, buffers bound to its vertex array.
package net.irisshaders.iris.opengl;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.*;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.*;

import java.util.*;

import net.irisshaders.iris.backend.*;
import net.irisshaders.iris.pipeline.transform.WorldShaderTransformer;

import org.joml.Vector2i;

public class GlWorldCommands implements IrisRenderPass, WorldPassCommands {
	private final int framebuffer;
	private final GpuBufferSlice[] vertexBuffers = new GpuBufferSlice[8];
	private final List<Integer> texelViews = new ArrayList<>();
	private GlGraphicsShader.Pipeline pipeline;
	private GpuBuffer indexBuffer;
	private IndexType indexType = IndexType.INT;

	/** Binds a framebuffer of the targets (depth may be null) and sets the viewport to the size. */
	public GlWorldCommands(String name, List<GpuTextureView> colors, GpuTextureView depth, Vector2i size) {
		framebuffer = glCreateFramebuffers();
		int[] drawBuffers = new int[colors.size()];
		for (int i = 0; i < drawBuffers.length; i++) {
			drawBuffers[i] = GL_COLOR_ATTACHMENT0 + i;
			glNamedFramebufferTexture(framebuffer, drawBuffers[i], ((GlTextureView) colors.get(i)).glId(), 0);
		}
		if (depth != null) {
			glNamedFramebufferTexture(framebuffer, GL_DEPTH_ATTACHMENT, ((GlTextureView) depth).glId(), 0);
		}
		glNamedFramebufferDrawBuffers(framebuffer, drawBuffers.length == 0 ? new int[] {GL_NONE} : drawBuffers);
		int status = glCheckNamedFramebufferStatus(framebuffer, GL_FRAMEBUFFER);
		if (status != GL_FRAMEBUFFER_COMPLETE) {
			glDeleteFramebuffers(framebuffer);
			throw new IllegalStateException("Framebuffer of " + name + " incomplete (0x" + Integer.toHexString(status) + ")");
		}
		glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
		glDisable(GL_SCISSOR_TEST);
		glViewport(0, 0, size.x, size.y);
	}

	@Override
	public void bindPipeline(GraphicsPipeline pipeline) {
		this.pipeline = (GlGraphicsShader.Pipeline) pipeline;
	}

	@Override
	public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
		vertexBuffers[slot] = buffer;
	}

	@Override
	public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
		indexBuffer = buffer;
		indexType = type;
	}

	/** Applies the pipeline's state and resources and binds the vertex and index buffers to its vertex array. */
	protected void prepareDraw() {
		pipeline.applyState();
		int vao = pipeline.vao();
		glBindVertexArray(vao);
		for (int slot = 0; slot < vertexBuffers.length; slot++) {
			var slice = vertexBuffers[slot];
			if (slice != null && pipeline.stride(slot) > 0) {
				glVertexArrayVertexBuffer(vao, slot, ((GlBuffer) slice.buffer()).handle(), slice.offset(), pipeline.stride(slot));
			}
		}
		var zero = pipeline.state().zeroVertices();
		if (zero != null) {
			glVertexArrayVertexBuffer(vao, WorldShaderTransformer.fallbackVertexBinding(pipeline.state().vertexFormats()), ((GlBuffer) zero).handle(), 0, 0);
		}
		if (indexBuffer != null) {
			glVertexArrayElementBuffer(vao, ((GlBuffer) indexBuffer).handle());
		}
	}

	protected int getGlIndexType() {
		return GlConst.toGl(indexType);
	}

	/** Makes the draw's storage and image writes visible to later commands. */
	protected void applyStorageBarrier() {
		glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_SHADER_IMAGE_ACCESS_BARRIER_BIT | GL_TEXTURE_FETCH_BARRIER_BIT | GL_COMMAND_BARRIER_BIT);
	}

	@Override
	public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance) {
		prepareDraw();
		glDrawElementsInstancedBaseVertexBaseInstance(pipeline.getTopology(), indexCount, getGlIndexType(),
				(long) firstIndex * (indexType == IndexType.INT ? 4 : 2), instanceCount, baseVertex, baseInstance);
		applyStorageBarrier();
	}

	@Override
	public void drawIndexedIndirect(GpuBufferSlice commands, int count) {
		prepareDraw();
		GlStateManager._glBindBuffer(GL_DRAW_INDIRECT_BUFFER, ((GlBuffer) commands.buffer()).handle());
		glMultiDrawElementsIndirect(pipeline.getTopology(), getGlIndexType(), commands.offset(), count, 20);
		applyStorageBarrier();
	}

	@Override
	public void setViewport(int x, int y, int width, int height) {
		glViewport(x, y, width, height);
	}

	/** A buffer texture over the slice, deleted when the pass closes. */
	@Override
	public long getTexelBufferView(GpuBufferSlice slice, GpuFormat format) {
		int texture = glCreateTextures(GL_TEXTURE_BUFFER);
		glTextureBufferRange(texture, GlConst.toGlInternalId(format), ((GlBuffer) slice.buffer()).handle(), slice.offset(), slice.length());
		texelViews.add(texture);
		return texture;
	}

	/** Back to the default framebuffer and the state the game's passes expect. */
	@Override
	public void close() {
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
		glDeleteFramebuffers(framebuffer);
		texelViews.forEach(texture -> glDeleteTextures(texture));
		GlStateManager._glBindBuffer(GL_DRAW_INDIRECT_BUFFER, 0);
		glBindVertexArray(0);
		glUseProgram(0);
		glDisable(GL_BLEND);
		glDisable(GL_POLYGON_OFFSET_FILL);
		glColorMask(true, true, true, true);
		glDepthMask(true);
	}
}
