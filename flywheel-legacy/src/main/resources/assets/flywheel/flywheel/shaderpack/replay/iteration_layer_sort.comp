#version 430 core

// Iteration composite1: drops captured fragments behind the opaque depth kept by deferred98,
// sorts each pixel's list nearest first and relinks it (lights too).
layout(local_size_x = 8, local_size_y = 8) in;

#define FLW_LAYER_END 0xffffffffu
#define FLW_LAYER_MAX 64u

layout(std430, binding = 1) buffer FlwLayerHeads {
	uint flw_heads[];
};

layout(std430, binding = 2) buffer FlwLayerNodes {
	uvec4 flw_nodes[];
};

layout(std430, binding = 3) buffer FlwLayerCounts {
	uint flw_demand;
	uint flw_fallback;
	uint flw_layers;
	uint flw_observed;
};

layout(std430, binding = 5) readonly buffer FlwLayerOpaque {
	uvec4 flw_opaque[];
};

layout(std430, binding = 6) buffer FlwLayerLightHeads {
	uint flw_lightHeads[];
};

uniform float viewWidth;
uniform float viewHeight;

uint slots[FLW_LAYER_MAX];
float depths[FLW_LAYER_MAX];

uint flw_sort(uint head, float opaque) {
	uint capacity = uint(flw_nodes.length());
	uint count = 0u;
	uint slot = head;
	while (slot != FLW_LAYER_END && slot < capacity) {
		if (count == FLW_LAYER_MAX) {
			atomicOr(flw_fallback, 4u);
			break;
		}
		float depth = uintBitsToFloat(flw_nodes[slot].y);
		if (depth <= opaque) {
			slots[count] = slot;
			depths[count] = depth;
			count++;
		}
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
	ivec2 pixel = ivec2(gl_GlobalInvocationID.xy);
	ivec2 size = ivec2(viewWidth, viewHeight);
	if (any(greaterThanEqual(pixel, size))) {
		return;
	}
	uint index = uint(pixel.y * size.x + pixel.x);
	float opaque = uintBitsToFloat(flw_opaque[index * 2u].x);
	flw_heads[index] = flw_sort(flw_heads[index], opaque);
	flw_lightHeads[index] = flw_sort(flw_lightHeads[index], opaque);
}
