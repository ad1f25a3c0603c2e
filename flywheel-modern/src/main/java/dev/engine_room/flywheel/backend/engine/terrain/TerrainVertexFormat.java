package dev.engine_room.flywheel.backend.engine.terrain;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

public final class TerrainVertexFormat {
	private TerrainVertexFormat() {
	}

	/**
	 * The layout of the vertices in Sodium's region geometry buffers.
	 */
	public static VertexFormat current() {
		// Always the compact chunk vertex type; no other Sodium vertex type is consulted here.
		return ChunkVertexType.COMPACT.getVertexFormat();
	}
}
