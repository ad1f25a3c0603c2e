#version 430 core

// Iteration composite2: counts each pixel's sorted layers, raises the deepest count (word 2),
// the tile's count for the layer mask (8x8 tiles in bufferObject.4) and the number of pixels
// holding layers (word 3).
layout(local_size_x = 8, local_size_y = 8) in;

#define FLW_LAYER_END 0xffffffffu
#define FLW_TILE_SHIFT 3

layout(std430, binding = 1) readonly buffer FlwLayerHeads {
	uint flw_heads[];
};

layout(std430, binding = 2) readonly buffer FlwLayerNodes {
	uvec4 flw_nodes[];
};

layout(std430, binding = 3) buffer FlwLayerCounts {
	uint flw_demand;
	uint flw_fallback;
	uint flw_layers;
	uint flw_observed;
};

layout(std430, binding = 4) buffer FlwLayerTiles {
	uint flw_tiles[];
};

uniform float viewWidth;
uniform float viewHeight;

void main() {
	ivec2 pixel = ivec2(gl_GlobalInvocationID.xy);
	ivec2 size = ivec2(viewWidth, viewHeight);
	if (any(greaterThanEqual(pixel, size))) {
		return;
	}
	uint capacity = uint(flw_nodes.length());
	uint count = 0u;
	uint slot = flw_heads[uint(pixel.y * size.x + pixel.x)];
	while (slot != FLW_LAYER_END && slot < capacity && count < 64u) {
		count++;
		slot = flw_nodes[slot].x;
	}
	if (count == 0u) {
		return;
	}
	atomicMax(flw_layers, count);
	atomicAdd(flw_observed, 1u);
	ivec2 tiles = (size + (1 << FLW_TILE_SHIFT) - 1) >> FLW_TILE_SHIFT;
	ivec2 tile = pixel >> FLW_TILE_SHIFT;
	atomicMax(flw_tiles[tile.y * tiles.x + tile.x], count);
}
