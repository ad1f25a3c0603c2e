#version 430 core

// Dilates the per-tile layer counts (words 0 to n-1) by the tile radius into the scratch half
// (words n to 2n-1), which the layer mask reads.
layout(local_size_x = 8, local_size_y = 8) in;

layout(std430, binding = FLW_REPLAY_TILES) buffer FlwReplayTiles {
	uint flw_tiles[];
};

uniform ivec2 tileCount;

void main() {
	ivec2 tile = ivec2(gl_GlobalInvocationID.xy);
	if (any(greaterThanEqual(tile, tileCount))) {
		return;
	}
	uint layers = 0u;
	for (int y = -FLW_REPLAY_TILE_RADIUS; y <= FLW_REPLAY_TILE_RADIUS; y++) {
		for (int x = -FLW_REPLAY_TILE_RADIUS; x <= FLW_REPLAY_TILE_RADIUS; x++) {
			ivec2 neighbour = tile + ivec2(x, y);
			if (all(greaterThanEqual(neighbour, ivec2(0))) && all(lessThan(neighbour, tileCount))) {
				layers = max(layers, flw_tiles[neighbour.y * tileCount.x + neighbour.x]);
			}
		}
	}
	flw_tiles[tileCount.x * tileCount.y + tile.y * tileCount.x + tile.x] = layers;
}
