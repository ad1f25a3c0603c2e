// Stand-in for Minecraft 1.12.2's DefaultVertexFormats: the block format (position 3f, colour 4ub, uv 2f, lightmap 2s = 28 bytes).
package net.minecraft.client.renderer.vertex;

public final class DefaultVertexFormats {
	/** BLOCK */
	public static final VertexFormat field_176600_a = new VertexFormat(28);

	private DefaultVertexFormats() {
	}
}
