// Stand-in for Fabric Loader's ClientModInitializer: a mod's "client" entrypoint, run once the game's client has started.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
	/** Runs once, when the game's window and graphics device are up. */
	void onInitializeClient();
}
