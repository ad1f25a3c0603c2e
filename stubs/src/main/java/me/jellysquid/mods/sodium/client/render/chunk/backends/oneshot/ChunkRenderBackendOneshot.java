// Stand-in for the 1.12 Sodium ports' oneshot chunk backend: one glMultiDrawArrays per batch.
package me.jellysquid.mods.sodium.client.render.chunk.backends.oneshot;

import java.nio.IntBuffer;

import me.jellysquid.mods.sodium.client.gl.device.DrawCommandList;

import org.lwjgl.opengl.GL30;

public class ChunkRenderBackendOneshot {
	public DrawCommandList commandList;
	/** Vertex array holding the chunk vertex layout over the batch's buffer. */
	public int vertexArray;
	/** First vertex and vertex count of each range in the batch, from position to limit. */
	public IntBuffer first;
	public IntBuffer count;

	public void drawBatch() {
		GL30.glBindVertexArray(vertexArray);
		commandList.multiDrawArrays(first, count);
		GL30.glBindVertexArray(0);
	}
}
