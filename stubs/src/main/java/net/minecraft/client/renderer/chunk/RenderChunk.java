// Stand-in for Minecraft 1.12.2's RenderChunk: a 16^3 section at a position with one VertexBuffer per BlockRenderLayer.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

public class RenderChunk {
	/** vertexBuffers, indexed by BlockRenderLayer ordinal. */
	public final VertexBuffer[] field_178594_l = new VertexBuffer[BlockRenderLayer.values().length];
	/** position: the section's lowest corner. */
	public BlockPos field_178586_f;
	/** modelviewMatrix: applied on top of the container's translation (column-major). */
	public final float[] field_178597_k = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

	/** Makes one block-format buffer per layer (needs the GL context). */
	public RenderChunk(BlockPos position) {
		field_178586_f = position;
		for (int layer = 0; layer < field_178594_l.length; layer++) {
			field_178594_l[layer] = new VertexBuffer(DefaultVertexFormats.field_176600_a);
		}
	}

	/** getVertexBufferByLayer */
	public VertexBuffer func_178565_b(int layer) {
		return field_178594_l[layer];
	}

	/** getPosition */
	public BlockPos func_178568_j() {
		return field_178586_f;
	}

	/** multModelviewMatrix */
	public void func_178572_f() {
		// The game scales this matrix slightly about the section's centre; in this stub it stays
		// the identity.
		GL11.glMultMatrixf(field_178597_k);
	}
}
