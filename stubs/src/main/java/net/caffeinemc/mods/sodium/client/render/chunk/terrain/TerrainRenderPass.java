// Stand-in for Sodium's TerrainRenderPass: one kind of terrain geometry: its index in per-pass arrays, name, whether it is translucent, its alpha cutoff.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public record TerrainRenderPass(int id, String name, boolean translucent, float alphaCutoff) {
}
