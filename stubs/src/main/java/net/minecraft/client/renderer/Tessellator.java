// Stand-in for Minecraft 1.12.2's Tessellator: the game's one immediate-mode vertex buffer (its drawing is not stood in for).
package net.minecraft.client.renderer;

public class Tessellator {
	private static final Tessellator INSTANCE = new Tessellator();

	private final BufferBuilder buffer = new BufferBuilder();

	/** getInstance */
	public static Tessellator func_178181_a() {
		return INSTANCE;
	}

	/** getBuffer */
	public BufferBuilder func_178180_c() {
		return buffer;
	}
}
