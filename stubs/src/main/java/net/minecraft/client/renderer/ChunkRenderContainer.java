// Stand-in for Minecraft 1.12.2's ChunkRenderContainer: the chunks of the layer being drawn and the view position they are drawn relative to.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;

public abstract class ChunkRenderContainer {
	/** viewEntityX, viewEntityY, viewEntityZ */
	public double field_178008_c;
	public double field_178005_d;
	public double field_178006_e;
	/** renderChunks: the chunks queued for the next {@link #renderChunkLayer}. */
	public List<RenderChunk> field_178009_a = new ArrayList<>();

	/** initialize: sets the view position and empties the queue. */
	public void func_178004_a(double viewX, double viewY, double viewZ) {
		field_178008_c = viewX;
		field_178005_d = viewY;
		field_178006_e = viewZ;
		field_178009_a.clear();
	}

	/** addRenderChunk */
	public void func_178002_a(RenderChunk chunk, BlockRenderLayer layer) {
		field_178009_a.add(chunk);
	}

	/** preRenderChunk: translates the modelview matrix to the chunk, relative to the view position. */
	public void func_178003_a(RenderChunk chunk) {
		BlockPos position = chunk.func_178568_j();
		GlStateManager.func_179109_b((float) (position.func_177958_n() - field_178008_c),
				(float) (position.func_177956_o() - field_178005_d), (float) (position.func_177952_p() - field_178006_e));
	}

	public abstract void renderChunkLayer(BlockRenderLayer layer);
}
