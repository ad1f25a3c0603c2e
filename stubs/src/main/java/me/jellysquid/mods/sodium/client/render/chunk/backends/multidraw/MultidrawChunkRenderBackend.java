// Stand-in for the 1.12 Sodium ports' multidraw chunk backend: one indirect multi-draw, from a GL buffer or client memory.
package me.jellysquid.mods.sodium.client.render.chunk.backends.multidraw;

import java.nio.ByteBuffer;

import me.jellysquid.mods.sodium.client.gl.device.DrawCommandList;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;

public class MultidrawChunkRenderBackend {
	public DrawCommandList commandList;
	/** Vertex array holding the chunk vertex layout over the region buffer. */
	public int vertexArray;
	/** Buffer of DrawArraysIndirectCommand structs; 0 to read {@link #commandData} from client memory. */
	public int commandBuffer;
	public ByteBuffer commandData;
	public int drawCount;

	public void render() {
		if (drawCount == 0) {
			return;
		}
		GL30.glBindVertexArray(vertexArray);
		if (commandBuffer != 0) {
			GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, commandBuffer);
			commandList.multiDrawArraysIndirect(0L, drawCount, 0);
			GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, 0);
		} else {
			commandList.multiDrawArraysIndirect(commandData, drawCount, 0);
		}
		GL30.glBindVertexArray(0);
	}
}
