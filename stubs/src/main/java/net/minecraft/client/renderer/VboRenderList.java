// Stand-in for Minecraft 1.12.2's VboRenderList: draws the queued chunks of one layer from their vertex buffers.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.BlockRenderLayer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

public class VboRenderList extends ChunkRenderContainer {
	/**
	 * Draws each queued chunk's buffer for the layer as quads (block format: position 3f, colour
	 * 4ub, uv 2f, lightmap 2s), then empties the queue. The caller enables the client arrays.
	 */
	@Override
	public void renderChunkLayer(BlockRenderLayer layer) {
		// Draws even before a camera position is queued, whereas the game's list draws only once
		// initialized.
		for (RenderChunk chunk : field_178009_a) {
			VertexBuffer buffer = chunk.func_178565_b(layer.ordinal());
			GlStateManager.func_179094_E();
			func_178003_a(chunk);
			chunk.func_178572_f();
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer.field_177365_a);
			int stride = buffer.field_177363_b.func_177338_f();
			GL11.glVertexPointer(3, GL11.GL_FLOAT, stride, 0L);
			GL11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, stride, 12L);
			OpenGlHelper.func_77472_b(OpenGlHelper.field_77478_a);
			GL11.glTexCoordPointer(2, GL11.GL_FLOAT, stride, 16L);
			OpenGlHelper.func_77472_b(OpenGlHelper.field_77476_b);
			GL11.glTexCoordPointer(2, GL11.GL_SHORT, stride, 24L);
			OpenGlHelper.func_77472_b(OpenGlHelper.field_77478_a);
			GL11.glDrawArrays(GL11.GL_QUADS, 0, buffer.field_177364_c);
			GlStateManager.func_179121_F();
		}
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		field_178009_a.clear();
	}
}
