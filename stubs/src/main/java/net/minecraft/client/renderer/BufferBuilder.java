// Stand-in for Minecraft 1.12.2's BufferBuilder: the Tessellator's vertex data (no vertex is written through it here).
package net.minecraft.client.renderer;

/**
 * Holds no buffer, unlike the game's.
 */
public class BufferBuilder {
}
