#include "flywheel:iris/replay/layer.glsl"
// Sorts each pixel's list nearest first, dropping nodes behind the opaque depth, and records the
// deepest list. One invocation per FLW_SORT_SCALE square of pixels.
layout(local_size_x = FLW_SORT_GROUP, local_size_y = FLW_SORT_GROUP) in;
#define FLW_SORT_MAX 16
uniform sampler2D opaqueDepth;

void sortPixel(ivec2 pixel) {
	uint nodes[FLW_SORT_MAX];
	float depths[FLW_SORT_MAX];
	int count = 0;
	float opaque = texelFetch(opaqueDepth, pixel, 0).r;
	for (uint node = imageLoad(flw_layerNode, pixel).r; node != 0u; node = flw_layerNodes[node - 1u].x) {
		float depth = uintBitsToFloat(flw_layerNodes[node - 1u].y);
		if (depth < opaque) {
			continue;
		}
		if (count == FLW_SORT_MAX) {
			atomicOr(flw_layerFallback, 4u);
			break;
		}
		int i = count++;
		for (; i > 0 && depths[i - 1] < depth; i--) {
			nodes[i] = nodes[i - 1];
			depths[i] = depths[i - 1];
		}
		nodes[i] = node;
		depths[i] = depth;
	}
	for (int i = 0; i < count; i++) {
		flw_layerNodes[nodes[i] - 1u].x = i + 1 < count ? nodes[i + 1] : 0u;
	}
	imageStore(flw_layerNode, pixel, uvec4(count == 0 ? 0u : nodes[0]));
	atomicMax(flw_layerCount, uint(count));
}

void main() {
	ivec2 size = imageSize(flw_layerNode);
	for (int y = 0; y < FLW_SORT_SCALE; y++) {
		for (int x = 0; x < FLW_SORT_SCALE; x++) {
			ivec2 pixel = ivec2(gl_GlobalInvocationID.xy) * FLW_SORT_SCALE + ivec2(x, y);
			if (all(lessThan(pixel, size))) {
				sortPixel(pixel);
			}
		}
	}
}
