// Translucent layers a pack captures per pixel: flw_layerNode holds the first node (1-based, 0
// for none) of a list in pack storage 1, each node (next, depth bits, albedo and material as
// unorm4x8); pack storage 2 counts the nodes asked for, fallback flags and the deepest list.
// Depth is reversed (larger is nearer); layer 0 is the nearest.
layout(std430, binding = 1) buffer _FlwLayerNodes {
	uvec4 flw_layerNodes[];
};
layout(std430, binding = 2) buffer _FlwLayerControl {
	uint flw_layerDemand;
	uint flw_layerFallback;
	uint flw_layerCount;
	uint flw_layerPad;
};
layout(r32ui) uniform uimage2D flw_layerNode;
uniform int layerIndex;

// The node of the pixel's layer, 0 when its list is shorter.
uint flw_layerAt(ivec2 pixel, int layer) {
	uint node = imageLoad(flw_layerNode, pixel).r;
	for (int i = 0; i < layer && node != 0u; i++) {
		node = flw_layerNodes[node - 1u].x;
	}
	return node;
}
