#version 430 core

// Resets the capture before the first program of a frame: every list head, the light heads
// unless FLW_LAYER_NO_LIGHTS, and the four count words.
layout(local_size_x = 8, local_size_y = 8) in;

#define FLW_LAYER_END 0xffffffffu

layout(std430, binding = 0) writeonly buffer FlwLayerHeads {
	uint flw_heads[];
};

layout(std430, binding = 2) writeonly buffer FlwLayerCounts {
	uint flw_counts[4];
};

#ifndef FLW_LAYER_NO_LIGHTS
layout(std430, binding = 5) writeonly buffer FlwLayerLightHeads {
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
	uint index = pixel.y * size.x + pixel.x;
	flw_heads[index] = FLW_LAYER_END;
#ifndef FLW_LAYER_NO_LIGHTS
	flw_lightHeads[index] = FLW_LAYER_END;
#endif
}
