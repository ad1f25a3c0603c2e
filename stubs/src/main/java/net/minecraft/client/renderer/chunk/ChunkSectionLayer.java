// Stand-in for modern Minecraft's ChunkSectionLayer: the layers a chunk section's mesh is split into.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
	SOLID,
	TRANSLUCENT
}
