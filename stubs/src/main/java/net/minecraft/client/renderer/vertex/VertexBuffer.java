// Stand-in for Minecraft 1.12.2's VertexBuffer (with the fields OptiFine adds): one GL array buffer of vertices in a format.
package net.minecraft.client.renderer.vertex;

import java.nio.ByteBuffer;

import net.optifine.render.VboRange;
import net.optifine.render.VboRegion;

import org.lwjgl.opengl.GL15;

public class VertexBuffer {
	/** glBufferId */
	public int field_177365_a;
	/** vertexFormat */
	public final VertexFormat field_177363_b;
	/** count: vertices uploaded. */
	public int field_177364_c;
	/** OptiFine: the shared region this buffer lives in, or null for its own buffer. */
	public VboRegion vboRegion;
	/** OptiFine: this buffer's range in {@link #vboRegion}. */
	public VboRange vboRange;

	/** Makes the GL buffer. */
	public VertexBuffer(VertexFormat format) {
		field_177363_b = format;
		field_177365_a = GL15.glGenBuffers();
	}

	/** Uploads the vertices (from position to limit) into the buffer and counts them. */
	public void bufferData(ByteBuffer data) {
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, field_177365_a);
		// The vertices always go into this buffer's own GL buffer, even when vboRegion is set.
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		field_177364_c = data.remaining() / field_177363_b.func_177338_f();
	}
}
