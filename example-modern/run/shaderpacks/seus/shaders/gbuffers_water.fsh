#version 430 core
// Captures each translucent fragment as a layer node (storage 1; 2 counts; the game's reversed depth, as layer.glsl reads it).
layout(std430, binding = 1) buffer LayerNodes { uvec4 nodes[]; };
layout(std430, binding = 2) buffer LayerControl { uint demand, fallback, count, pad; };
layout(r32ui) uniform uimage2D flw_layerNode;
in vec4 color;
void main() {
	uint node = atomicAdd(demand, 1u) + 1u;
	if (node > uint(nodes.length())) atomicOr(fallback, 1u);
	else nodes[node - 1u] = uvec4(imageAtomicExchange(flw_layerNode, ivec2(gl_FragCoord.xy), node), floatBitsToUint(gl_FragCoord.z), packUnorm4x8(color), packUnorm4x8(vec4(0.0, 0.0, 0.0, 1.0)));
	discard;
}
