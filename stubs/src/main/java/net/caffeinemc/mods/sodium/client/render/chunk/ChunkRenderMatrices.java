// Stand-in for Sodium's ChunkRenderMatrices: a frame's terrain transform (the projection comes from the game's Projection block).
package net.caffeinemc.mods.sodium.client.render.chunk;

import org.joml.Matrix4fc;

/** modelView: camera rotation, then the camera's fractional position taken off (regions are offset by its integer part). */
public record ChunkRenderMatrices(Matrix4fc modelView) {
}
