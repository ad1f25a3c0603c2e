// Stand-in for Forge's MinecraftForgeClient: the render pass (0 opaque, 1 translucent) the world renderer is drawing entities for.
package net.minecraftforge.client;

public class MinecraftForgeClient {
	/** Set by the game around each entity pass; -1 outside them. */
	public static int renderPass = -1;

	public static int getRenderPass() {
		return renderPass;
	}
}
