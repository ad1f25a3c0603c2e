// Stand-in for Nothirium's GL 4.2 chunk renderer: one instanced draw per chunk range, the base instance picking the chunk's offset.
package meldexun.nothirium.mc.renderer.chunk;

import net.minecraft.util.BlockRenderLayer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;

public class ChunkRendererGL42 {
	/** Vertex array holding the chunk vertex layout (and any per-instance attributes). */
	public int vertexArray;
	/** The layer the draw lists below belong to; other layers draw nothing. */
	public BlockRenderLayer layer;
	public int mode = GL11.GL_QUADS;
	/** First vertex, vertex count and base instance of each chunk range, in step. */
	public int[] first = new int[0];
	public int[] count = new int[0];
	public int[] baseInstance = new int[0];

	public void renderChunks(BlockRenderLayer layer) {
		if (layer != this.layer) {
			return;
		}
		GL30.glBindVertexArray(vertexArray);
		for (int i = 0; i < first.length; i++) {
			GL42.glDrawArraysInstancedBaseInstance(mode, first[i], count[i], 1, baseInstance[i]);
		}
		GL30.glBindVertexArray(0);
	}
}
