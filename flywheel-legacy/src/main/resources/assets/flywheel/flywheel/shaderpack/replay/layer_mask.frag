#version 430 core

// Keeps the fragments of tiles whose dilated layer count reaches the layer; the stencil pass
// marks them.
layout(std430, binding = FLW_REPLAY_TILES) readonly buffer FlwReplayTiles {
	uint flw_tiles[];
};

uniform ivec2 tileCount;
uniform int layerIndex;

in vec2 flw_replayUv;

void main() {
	ivec2 tile = min(ivec2(gl_FragCoord.xy) >> FLW_REPLAY_TILE_SHIFT, tileCount - 1);
	if (flw_tiles[tileCount.x * tileCount.y + tile.y * tileCount.x + tile.x] <= uint(layerIndex)) {
		discard;
	}
}
