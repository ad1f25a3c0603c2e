// Stand-in for Sodium's SodiumClientMod: the mod's main class; other mods detect Sodium by finding this class.
package net.caffeinemc.mods.sodium.client;

public final class SodiumClientMod {
	public static final String MOD_ID = "sodium";

	private SodiumClientMod() {
	}
}
