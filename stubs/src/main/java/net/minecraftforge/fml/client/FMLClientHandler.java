// Stand-in for Forge/FML's FMLClientHandler: the client side's view of the loaded mods.
package net.minecraftforge.fml.client;

import net.minecraftforge.fml.common.Loader;

public class FMLClientHandler {
	private static final FMLClientHandler INSTANCE = new FMLClientHandler();

	public static FMLClientHandler instance() {
		return INSTANCE;
	}

	/** Whether OptiFine ("optifine") is among the present mods. */
	public boolean hasOptifine() {
		return Loader.isModLoaded("optifine");
	}
}
