// Stand-in for Nothirium's GL 4.3 chunk renderer: one indirect multi-draw over a command buffer per layer.
package meldexun.nothirium.mc.renderer.chunk;

import net.minecraft.util.BlockRenderLayer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL43;

public class ChunkRendererGL43 {
	/** Vertex array holding the chunk vertex layout over the terrain buffer. */
	public int vertexArray;
	/** The layer the commands below belong to; other layers draw nothing. */
	public BlockRenderLayer layer;
	public int mode = GL11.GL_QUADS;
	/** Buffer of tightly packed DrawArraysIndirectCommand structs (16 bytes each). */
	public int commandBuffer;
	public int drawCount;

	public void renderChunks(BlockRenderLayer layer) {
		if (layer != this.layer || drawCount == 0) {
			return;
		}
		GL30.glBindVertexArray(vertexArray);
		GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, commandBuffer);
		GL43.glMultiDrawArraysIndirect(mode, 0L, drawCount, 0);
		GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, 0);
		GL30.glBindVertexArray(0);
	}
}
