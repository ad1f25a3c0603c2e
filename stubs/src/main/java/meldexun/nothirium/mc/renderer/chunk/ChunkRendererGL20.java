// Stand-in for Nothirium's GL 2.0 chunk renderer: draws one layer's chunk ranges with one glDrawArrays each.
package meldexun.nothirium.mc.renderer.chunk;

import meldexun.nothirium.opengl.DynamicVBO;
import net.minecraft.util.BlockRenderLayer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class ChunkRendererGL20 {
	/** Vertex array holding the chunk vertex layout over the terrain buffer. */
	public int vertexArray;
	/** The layer the draw lists below belong to; other layers draw nothing. */
	public BlockRenderLayer layer;
	public int mode = GL11.GL_QUADS;
	/** First vertex and vertex count of each chunk range, in step. */
	public int[] first = new int[0];
	public int[] count = new int[0];
	/** The pool holding the ranges' vertices, and the size of one vertex in bytes. */
	public DynamicVBO vbo;
	public int stride = 28;
	/**
	 * The pool part of each range, and the block position its vertices are relative to, in step
	 * with first and count.
	 */
	public DynamicVBO.VBOPart[] parts = new DynamicVBO.VBOPart[0];
	public int[] x = new int[0];
	public int[] y = new int[0];
	public int[] z = new int[0];
	/** The view position the ranges are drawn relative to: each range is moved by its block position minus this. */
	public float originX;
	public float originY;
	public float originZ;

	public void renderChunks(BlockRenderLayer layer) {
		if (layer != this.layer) {
			return;
		}
		GL30.glBindVertexArray(vertexArray);
		for (int i = 0; i < first.length; i++) {
			GL11.glPushMatrix();
			GL11.glTranslatef(x[i] - originX, y[i] - originY, z[i] - originZ);
			GL11.glDrawArrays(mode, first[i], count[i]);
			GL11.glPopMatrix();
		}
		GL30.glBindVertexArray(0);
	}
}
