// Stores translucent fragments for a later sorted resolve (_FLW_INSERT_KBUFFER, _MLAB or _ABUFFER).
// Pixel p = y * width + x; depth is stored as its float bits, colour premultiplied, packUnorm4x8.
//   _FlwMlabUniforms: uvec4 (width, layers per pixel, A-buffer node capacity, 0).
//   k-buffer and MLAB: _FlwMlabCount uint[pixel] fragments seen (cleared to 0), _FlwMlabData
//   uvec2[p * layers + layer] (depth, colour). Past the layers, k-buffer drops the fragment and MLAB
//   blends it under the last layer, which
//   keeps the farther (smaller, reversed) depth.
//   A-buffer: _FlwAbufCounter uint nodes taken (cleared to 0), _FlwAbufHead uint[pixel] first node
//   (cleared to 0xFFFFFFFF), _FlwAbufNodes uvec4[node] (depth, colour, next node, 0).
// On GL the buffers take the bindings below.
// Early tests: stores made after a failed depth test would still land.
layout(early_fragment_tests) in;

#ifdef VULKAN
#define _FLW_STORAGE(n) layout(std430)
#define _FLW_UNIFORMS layout(std140)
#else
#define _FLW_STORAGE(n) layout(std430, binding = n)
#define _FLW_UNIFORMS layout(std140, binding = 15)
#endif

_FLW_UNIFORMS uniform _FlwMlabUniforms {
	uvec4 _flw_mlabParams;
};

#ifdef _FLW_INSERT_ABUFFER
_FLW_STORAGE(0) coherent buffer _FlwAbufHead {
	uint _flw_abufHead[];
};

_FLW_STORAGE(1) writeonly buffer _FlwAbufNodes {
	uvec4 _flw_abufNodes[];
};

_FLW_STORAGE(3) coherent buffer _FlwAbufCounter {
	uint _flw_abufCounter;
};
#else
_FLW_STORAGE(0) coherent buffer _FlwMlabCount {
	uint _flw_mlabCount[];
};

_FLW_STORAGE(1) coherent buffer _FlwMlabData {
	uvec2 _flw_mlabData[];
};
#endif

void _flw_oitInsert(vec4 color, float depth) {
	if (color.a <= 0.0) {
		return;
	}
	uint pixel = uint(gl_FragCoord.y) * _flw_mlabParams.x + uint(gl_FragCoord.x);
	uvec2 fragment = uvec2(floatBitsToUint(depth), packUnorm4x8(color));
#ifdef _FLW_INSERT_ABUFFER
	uint node = atomicAdd(_flw_abufCounter, 1u);
	if (node < _flw_mlabParams.z) {
		uint next = atomicExchange(_flw_abufHead[pixel], node);
		_flw_abufNodes[node] = uvec4(fragment, next, 0u);
	}
#else
	uint layers = _flw_mlabParams.y;
	uint layer = atomicAdd(_flw_mlabCount[pixel], 1u);
	if (layer < layers) {
		_flw_mlabData[pixel * layers + layer] = fragment;
	}
#ifdef _FLW_INSERT_MLAB
	else {
		uint last = pixel * layers + layers - 1u;
		vec4 tail = unpackUnorm4x8(_flw_mlabData[last].y);
		_flw_mlabData[last] = uvec2(min(_flw_mlabData[last].x, fragment.x), packUnorm4x8(tail + color * (1.0 - tail.a)));
	}
#endif
#endif
}
