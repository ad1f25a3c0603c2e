#version 430
// Sorts each pixel's layer list nearest first and records the deepest list.
layout(local_size_x = 16, local_size_y = 16) in;
layout(std430, binding = 1) buffer LayerNodes { uvec4 nodes[]; };
layout(std430, binding = 2) buffer LayerControl { uint demand, fallback, count, pad; };
layout(r32ui) uniform uimage2D flw_layerNode;
void main() {
	ivec2 pixel = ivec2(gl_GlobalInvocationID.xy);
	if (any(greaterThanEqual(pixel, imageSize(flw_layerNode)))) return;
	uint sorted = 0u, length = 0u;
	for (uint node = imageLoad(flw_layerNode, pixel).r, next; node != 0u; node = next, length++) {
		next = nodes[node - 1u].x;
		uint before = 0u, after = sorted;
		while (after != 0u && nodes[after - 1u].y >= nodes[node - 1u].y) { before = after; after = nodes[after - 1u].x; }
		nodes[node - 1u].x = after;
		if (before == 0u) sorted = node; else nodes[before - 1u].x = node;
	}
	imageStore(flw_layerNode, pixel, uvec4(sorted));
	atomicMax(count, length);
}
