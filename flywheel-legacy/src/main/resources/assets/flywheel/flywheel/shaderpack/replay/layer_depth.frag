#version 430 core

// Advance: where the pixel holds the replayed layer, its depth becomes the opaque depth and its
// resolved colour the background of the next nearer layer (written to every attached colour).
#ifndef FLW_LAYER_HEADS
#define FLW_LAYER_HEADS 0
#endif
#ifndef FLW_LAYER_NODES
#define FLW_LAYER_NODES 1
#endif
#define FLW_LAYER_END 0xffffffffu

layout(std430, binding = FLW_LAYER_HEADS) readonly buffer FlwLayerHeads {
	uint flw_heads[];
};

layout(std430, binding = FLW_LAYER_NODES) readonly buffer FlwLayerNodes {
	uvec4 flw_nodes[];
};

uniform vec2 screenSize;
uniform int layerIndex;
uniform sampler2D depth;
uniform sampler2D color;

in vec2 flw_replayUv;

layout(location = 0) out vec4 flw_back0;
layout(location = 1) out vec4 flw_back1;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	uint capacity = uint(flw_nodes.length());
	uint slot = flw_heads[uint(pixel.y) * uint(screenSize.x) + uint(pixel.x)];
	for (uint i = 0u; i < uint(layerIndex) && slot != FLW_LAYER_END && slot < capacity; i++) {
		slot = flw_nodes[slot].x;
	}
	if (slot == FLW_LAYER_END || slot >= capacity) {
		discard;
	}
	gl_FragDepth = texelFetch(depth, pixel, 0).r;
	vec4 resolved = texture(color, flw_replayUv);
	flw_back0 = resolved;
	flw_back1 = resolved;
}
