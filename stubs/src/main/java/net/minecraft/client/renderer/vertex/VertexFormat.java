// Stand-in for Minecraft 1.12.2's VertexFormat: here only its size in bytes per vertex.
package net.minecraft.client.renderer.vertex;

public class VertexFormat {
	private final int size;

	/** A format of the given vertex size in bytes. */
	public VertexFormat(int size) {
		this.size = size;
	}

	/** getSize: bytes per vertex. */
	public int func_177338_f() {
		return size;
	}
}
