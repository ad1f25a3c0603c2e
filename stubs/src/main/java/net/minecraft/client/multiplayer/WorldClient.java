// Stand-in for Minecraft 1.12.2's WorldClient: the client's world (Minecraft.field_71441_e).
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;

public class WorldClient extends World {
	/**
	 * Takes only the provider, unlike the game's.
	 */
	public WorldClient(WorldProvider provider) {
		super(provider);
	}
}
