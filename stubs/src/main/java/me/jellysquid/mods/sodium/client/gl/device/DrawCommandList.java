// Stand-in for the 1.12 Sodium ports' draw command list: issues the backends' multi-draws on the bound vertex array.
package me.jellysquid.mods.sodium.client.gl.device;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL43;

public class DrawCommandList {
	/** Primitive mode of every draw, e.g. GL_QUADS. */
	public int mode;

	public DrawCommandList(int mode) {
		this.mode = mode;
	}

	/** Draws the commands held in the bound GL_DRAW_INDIRECT_BUFFER, starting at the byte offset. */
	public void multiDrawArraysIndirect(long offset, int count, int stride) {
		GL43.glMultiDrawArraysIndirect(mode, offset, count, stride);
	}

	/** Draws commands read from client memory; no GL_DRAW_INDIRECT_BUFFER may be bound. */
	public void multiDrawArraysIndirect(ByteBuffer commands, int count, int stride) {
		GL43.glMultiDrawArraysIndirect(mode, commands, count, stride);
	}

	public void multiDrawArrays(IntBuffer first, IntBuffer count) {
		GL14.glMultiDrawArrays(mode, first, count);
	}
}
