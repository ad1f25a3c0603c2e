#version 430 core

// Iteration's capture reset: heads 1, counts 3, tile counts 4 (8x8 tiles, the tile shift of
// IterationReplayResources.STORAGE) and light heads 6, unless FLW_LAYER_NO_LIGHTS.
layout(local_size_x = 8, local_size_y = 8) in;

#define FLW_LAYER_END 0xffffffffu
#define FLW_TILE_SHIFT 3u

layout(std430, binding = 1) writeonly buffer FlwLayerHeads {
	uint flw_heads[];
};

layout(std430, binding = 3) writeonly buffer FlwLayerCounts {
	uint flw_counts[4];
};

layout(std430, binding = 4) writeonly buffer FlwLayerTiles {
	uint flw_tiles[];
};

#ifndef FLW_LAYER_NO_LIGHTS
layout(std430, binding = 6) writeonly buffer FlwLayerLightHeads {
	uint flw_lightHeads[];
};
#endif

uniform vec2 screenSize;
uniform int flw_oitActive;
uniform int frameCounter;

void main() {
	uvec2 size = uvec2(screenSize);
	uvec2 pixel = gl_GlobalInvocationID.xy;
	if (flw_oitActive == 0) {
		return;
	}
	if (pixel == uvec2(0u)) {
		flw_counts[0] = 0u;
		flw_counts[1] = 0u;
		flw_counts[2] = 0u;
		flw_counts[3] = 0u;
	}
	if (any(greaterThanEqual(pixel, size))) {
		return;
	}
	flw_heads[pixel.y * size.x + pixel.x] = FLW_LAYER_END;
#ifndef FLW_LAYER_NO_LIGHTS
	flw_lightHeads[pixel.y * size.x + pixel.x] = FLW_LAYER_END;
#endif
	uvec2 tiles = (size + (1u << FLW_TILE_SHIFT) - 1u) >> FLW_TILE_SHIFT;
	if ((pixel.x & ((1u << FLW_TILE_SHIFT) - 1u)) == 0u && (pixel.y & ((1u << FLW_TILE_SHIFT) - 1u)) == 0u) {
		uvec2 tile = pixel >> FLW_TILE_SHIFT;
		flw_tiles[tile.y * tiles.x + tile.x] = 0u;
	}
}
