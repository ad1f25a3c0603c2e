// Stand-in for modern Minecraft's PackType: which side's resources a pack holds.
package net.minecraft.server.packs;

/**
 * Only the client value here; the game's also has SERVER_DATA.
 */
public enum PackType {
	CLIENT_RESOURCES
}
