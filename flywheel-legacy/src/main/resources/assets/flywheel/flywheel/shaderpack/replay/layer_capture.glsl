// Deferred capture lists, inserted into pack sources by the deferred patches after the binding
// defines. A node is two uvec4: (next slot, depth bits, output 0, output 1) and (output 2,
// output 3, unused, flags). Heads and links hold the slot of a node's first uvec4, or
// FLW_LAYER_END. Compute sources (FLW_LAYER_COMPUTE) get the lookups only.
#define FLW_LAYER_END 0xffffffffu
#define FLW_LAYER_UNLIT 0x80000000u
#define FLW_LAYER_ADDITIVE 0x40000000u

layout(std430, binding = FLW_LAYER_HEADS) coherent buffer FlwLayerHeads {
	uint flw_heads[];
};

layout(std430, binding = FLW_LAYER_NODES) coherent buffer FlwLayerNodes {
	uvec4 flw_nodes[];
};

layout(std430, binding = FLW_LAYER_COUNTS) coherent buffer FlwLayerCounts {
	uint flw_demand;
	uint flw_fallback;
	uint flw_layers;
	uint flw_observed;
};

#ifdef FLW_LAYER_LIGHT_HEADS
layout(std430, binding = FLW_LAYER_LIGHT_HEADS) coherent buffer FlwLayerLightHeads {
	uint flw_lightHeads[];
};
#endif

uint flw_layerPixel(ivec2 pixel) {
	return uint(pixel.y) * uint(viewWidth) + uint(pixel.x);
}

#ifndef FLW_LAYER_COMPUTE
// A slot for a new node; past the pool's end the capture is flagged and nothing is stored.
uint flw_layerAllocate() {
	uint node = atomicAdd(flw_demand, 1u);
	if (node >= uint(flw_nodes.length()) / 2u) {
		atomicOr(flw_fallback, 1u);
		return FLW_LAYER_END;
	}
	return node * 2u;
}

uint flw_layerStore(vec4 out0, vec4 out1, vec4 out2, vec4 out3, uint flags) {
	uint slot = flw_layerAllocate();
	if (slot != FLW_LAYER_END) {
		flw_nodes[slot + 1u] = uvec4(packUnorm4x8(out2), packUnorm4x8(out3), 0u, flags);
		flw_nodes[slot] = uvec4(FLW_LAYER_END, floatBitsToUint(gl_FragCoord.z), packUnorm4x8(out0), packUnorm4x8(out1));
	}
	return slot;
}

void flw_layerCapture(vec4 out0, vec4 out1, vec4 out2, vec4 out3, bool additive) {
	uint slot = flw_layerStore(out0, out1, out2, out3, additive ? FLW_LAYER_ADDITIVE : 0u);
	if (slot != FLW_LAYER_END) {
		flw_nodes[slot].x = atomicExchange(flw_heads[flw_layerPixel(ivec2(gl_FragCoord.xy))], slot);
	}
}

void flw_layerCaptureLight(vec4 out0, vec4 out1, vec4 out2, vec4 out3, bool additive) {
#ifdef FLW_LAYER_LIGHT_HEADS
	uint slot = flw_layerStore(out0, out1, out2, out3, FLW_LAYER_UNLIT | (additive ? FLW_LAYER_ADDITIVE : 0u));
	if (slot != FLW_LAYER_END) {
		flw_nodes[slot].x = atomicExchange(flw_lightHeads[flw_layerPixel(ivec2(gl_FragCoord.xy))], slot);
	}
#else
	flw_layerCapture(out0, out1, out2, out3, additive);
#endif
}

#endif

// True when the pixel's sorted list holds a node at the layer (0 is the nearest).
bool flw_layerPresent(ivec2 pixel, uint layer) {
	uint slot = flw_heads[flw_layerPixel(pixel)];
	for (uint i = 0u; i < layer && slot != FLW_LAYER_END && slot < uint(flw_nodes.length()); i++) {
		slot = flw_nodes[slot].x;
	}
	return slot != FLW_LAYER_END && slot < uint(flw_nodes.length());
}
