#version 430 core

// Sorts each pixel's captured list nearest first and relinks it, then publishes the deepest layer
// count (word 2) and the number of pixels holding layers (word 3). A list longer than the sort
// can hold flags the capture (bit 4). Light lists are sorted the same way when present.
layout(local_size_x = 8, local_size_y = 8) in;

#ifndef FLW_LAYER_HEADS
#define FLW_LAYER_HEADS 0
#endif
#ifndef FLW_LAYER_NODES
#define FLW_LAYER_NODES 1
#endif
#ifndef FLW_LAYER_COUNTS
#define FLW_LAYER_COUNTS 2
#endif
#define FLW_LAYER_END 0xffffffffu
#define FLW_LAYER_MAX 64u

layout(std430, binding = FLW_LAYER_HEADS) buffer FlwLayerHeads {
	uint flw_heads[];
};

layout(std430, binding = FLW_LAYER_NODES) buffer FlwLayerNodes {
	uvec4 flw_nodes[];
};

layout(std430, binding = FLW_LAYER_COUNTS) buffer FlwLayerCounts {
	uint flw_demand;
	uint flw_fallback;
	uint flw_layers;
	uint flw_observed;
};

#ifdef FLW_LAYER_LIGHT_HEADS
layout(std430, binding = FLW_LAYER_LIGHT_HEADS) buffer FlwLayerLightHeads {
	uint flw_lightHeads[];
};
#endif

uniform uvec2 screenSize;

uint slots[FLW_LAYER_MAX];
float depths[FLW_LAYER_MAX];

// Returns the new head; count receives the list length, capped at FLW_LAYER_MAX.
uint flw_sort(uint head, out uint count, out bool overflow) {
	uint capacity = uint(flw_nodes.length());
	count = 0u;
	overflow = false;
	uint slot = head;
	while (slot != FLW_LAYER_END && slot < capacity) {
		if (count == FLW_LAYER_MAX) {
			overflow = true;
			break;
		}
		slots[count] = slot;
		depths[count] = uintBitsToFloat(flw_nodes[slot].y);
		count++;
		slot = flw_nodes[slot].x;
	}
	for (uint i = 1u; i < count; i++) {
		uint s = slots[i];
		float d = depths[i];
		uint j = i;
		while (j > 0u && depths[j - 1u] > d) {
			slots[j] = slots[j - 1u];
			depths[j] = depths[j - 1u];
			j--;
		}
		slots[j] = s;
		depths[j] = d;
	}
	for (uint i = 0u; i < count; i++) {
		flw_nodes[slots[i]].x = i + 1u < count ? slots[i + 1u] : FLW_LAYER_END;
	}
	return count == 0u ? FLW_LAYER_END : slots[0];
}

void main() {
	uvec2 pixel = gl_GlobalInvocationID.xy;
	if (any(greaterThanEqual(pixel, screenSize))) {
		return;
	}
	uint index = pixel.y * screenSize.x + pixel.x;
	uint count;
	bool overflow;
	flw_heads[index] = flw_sort(flw_heads[index], count, overflow);
	if (overflow) {
		atomicOr(flw_fallback, 4u);
	}
	if (count > 0u) {
		atomicMax(flw_layers, count);
		atomicAdd(flw_observed, 1u);
	}
#ifdef FLW_LAYER_LIGHT_HEADS
	uint lights;
	flw_lightHeads[index] = flw_sort(flw_lightHeads[index], lights, overflow);
	if (overflow) {
		atomicOr(flw_fallback, 4u);
	}
#endif
}
