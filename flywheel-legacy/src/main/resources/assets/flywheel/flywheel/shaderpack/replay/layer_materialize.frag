#version 430 core

// Writes the captured node of the replayed layer into the profile's material targets and the
// depth; pixels without that layer get the saved native values back.
//   FLW_LAYER_SUNDIAL:   colours 0, 1, 2 from outputs 0 to 2, colour 5 from the copy pass
//   FLW_LAYER_SEUS:      colours 1, 2 from outputs 0, 1, the other bank of colour 1 from the
//                        background resolved behind the layer;
//                        FLW_SEUS_MOTION adds colour 8 from output 2
//   FLW_LAYER_ITERATION: colours 1, 2, 3 from outputs 0 to 2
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
uniform sampler2D savedDepth;

in vec2 flw_replayUv;

#if defined(FLW_LAYER_SUNDIAL)
uniform sampler2D saved0;
uniform sampler2D saved1;
uniform sampler2D saved2;
uniform sampler2D saved5;
layout(location = 0) out vec4 flw_color0;
layout(location = 1) out vec4 flw_color1;
layout(location = 2) out vec4 flw_color2;
layout(location = 3) out vec4 flw_color5;
#elif defined(FLW_LAYER_SEUS)
uniform sampler2D saved1;
uniform sampler2D saved2;
uniform sampler2D backColor;
layout(location = 0) out vec4 flw_color1;
layout(location = 1) out vec4 flw_color2;
layout(location = 2) out vec4 flw_mirror;
#ifdef FLW_SEUS_MOTION
uniform sampler2D savedMotion;
layout(location = 3) out vec4 flw_motion;
#endif
#else
uniform sampler2D saved0;
uniform sampler2D saved1;
uniform sampler2D saved2;
layout(location = 0) out vec4 flw_color1;
layout(location = 1) out vec4 flw_color2;
layout(location = 2) out vec4 flw_color3;
#endif

uint flw_layerNode(ivec2 pixel, uint layer) {
	uint capacity = uint(flw_nodes.length());
	uint slot = flw_heads[uint(pixel.y) * uint(screenSize.x) + uint(pixel.x)];
	for (uint i = 0u; i < layer && slot != FLW_LAYER_END && slot < capacity; i++) {
		slot = flw_nodes[slot].x;
	}
	return slot < capacity ? slot : FLW_LAYER_END;
}

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	uint slot = flw_layerNode(pixel, uint(layerIndex));
	bool present = slot != FLW_LAYER_END;
	uvec4 head = present ? flw_nodes[slot] : uvec4(0u);
	uvec4 body = present ? flw_nodes[slot + 1u] : uvec4(0u);
	vec4 out0 = unpackUnorm4x8(head.z);
	vec4 out1 = unpackUnorm4x8(head.w);
	vec4 out2 = unpackUnorm4x8(body.x);
	gl_FragDepth = present ? uintBitsToFloat(head.y) : texelFetch(savedDepth, pixel, 0).r;
#if defined(FLW_LAYER_SUNDIAL)
	flw_color0 = present ? out0 : texelFetch(saved0, pixel, 0);
	flw_color1 = present ? out1 : texelFetch(saved1, pixel, 0);
	flw_color2 = present ? out2 : texelFetch(saved2, pixel, 0);
	flw_color5 = texelFetch(saved5, pixel, 0);
#elif defined(FLW_LAYER_SEUS)
	flw_color1 = present ? out0 : texelFetch(saved1, pixel, 0);
	flw_color2 = present ? out1 : texelFetch(saved2, pixel, 0);
	flw_mirror = texelFetch(backColor, pixel, 0);
#ifdef FLW_SEUS_MOTION
	flw_motion = present ? out2 : texelFetch(savedMotion, pixel, 0);
#endif
#else
	flw_color1 = present ? out0 : texelFetch(saved0, pixel, 0);
	flw_color2 = present ? out1 : texelFetch(saved1, pixel, 0);
	flw_color3 = present ? out2 : texelFetch(saved2, pixel, 0);
#endif
}
