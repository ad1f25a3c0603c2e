// Stand-in for Fabric Loader's game hooks (Hooks): the calls the game makes into the loader; on client start it runs every mod's "client" entrypoint.
package net.fabricmc.loader.impl.game.minecraft;

import java.io.File;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Hooks {
	private Hooks() {
	}

	/**
	 * The game calls this once its window and graphics device are up: every mod's {@code "client"}
	 * entrypoint ({@code ClientModInitializer.onInitializeClient()}) runs, in mod order.
	 */
	public static void startClient(File runDir, Object gameInstance) {
		// Only "client" entrypoints run here. Fabric Loader's hook runs the mods' "main"
		// entrypoints before them.
		FabricLoaderImpl.INSTANCE.startClient(runDir, gameInstance);
	}
}
