#version 430 core

// Iteration deferred98: after the opaque deferred passes, keeps each pixel's opaque depth in the
// per-pixel scratch (bufferObject.5, two uvec4 a pixel) for the layer sort.
layout(local_size_x = 8, local_size_y = 8) in;

layout(std430, binding = 5) writeonly buffer FlwLayerOpaque {
	uvec4 flw_opaque[];
};

uniform sampler2D depthtex0;
uniform float viewWidth;
uniform float viewHeight;

void main() {
	ivec2 pixel = ivec2(gl_GlobalInvocationID.xy);
	ivec2 size = ivec2(viewWidth, viewHeight);
	if (any(greaterThanEqual(pixel, size))) {
		return;
	}
	uint index = uint(pixel.y * size.x + pixel.x);
	float depth = texelFetch(depthtex0, pixel, 0).r;
	flw_opaque[index * 2u] = uvec4(floatBitsToUint(depth), 0u, 0u, 0u);
	flw_opaque[index * 2u + 1u] = uvec4(0u);
}
