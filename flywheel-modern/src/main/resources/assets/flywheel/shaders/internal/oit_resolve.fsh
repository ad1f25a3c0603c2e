#version 450
// The insert modes' stored fragments (laid out as flywheel:internal/mlab.glsl, at its GL bindings;
// on Vulkan at the producers' engine bindings) sorted far to near (smaller reversed depth first)
// and blended, premultiplied, over the main image.
layout(std140, binding = 15) uniform _FlwMlabUniforms {
	uvec4 _flw_mlabParams;
};
#ifdef _FLW_INSERT_ABUFFER
layout(std430, binding = 0) readonly buffer _FlwAbufHead {
	uint _flw_abufHead[];
};
layout(std430, binding = 1) readonly buffer _FlwAbufNodes {
	uvec4 _flw_abufNodes[];
};
#else
layout(std430, binding = 0) readonly buffer _FlwMlabCount {
	uint _flw_mlabCount[];
};
layout(std430, binding = 1) readonly buffer _FlwMlabData {
	uvec2 _flw_mlabData[];
};
#endif
uniform sampler2D MainSampler;

layout(location = 0) out vec4 fragColor;

const int MAX_FRAGMENTS = 16;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	uint index = uint(pixel.y) * _flw_mlabParams.x + uint(pixel.x);
	uvec2 fragments[MAX_FRAGMENTS];
	int count = 0;
#ifdef _FLW_INSERT_ABUFFER
	for (uint node = _flw_abufHead[index]; node != 0xFFFFFFFFu && count < MAX_FRAGMENTS; node = _flw_abufNodes[node].z) {
		fragments[count++] = _flw_abufNodes[node].xy;
	}
#else
	count = int(min(min(_flw_mlabCount[index], _flw_mlabParams.y), uint(MAX_FRAGMENTS)));
	for (int i = 0; i < count; i++) {
		fragments[i] = _flw_mlabData[index * _flw_mlabParams.y + uint(i)];
	}
#endif
	for (int i = 1; i < count; i++) {
		uvec2 fragment = fragments[i];
		int j = i - 1;
		for (; j >= 0 && uintBitsToFloat(fragments[j].x) > uintBitsToFloat(fragment.x); j--) {
			fragments[j + 1] = fragments[j];
		}
		fragments[j + 1] = fragment;
	}
	vec3 color = texelFetch(MainSampler, pixel, 0).rgb;
	for (int i = 0; i < count; i++) {
		vec4 fragment = unpackUnorm4x8(fragments[i].y);
		color = fragment.rgb + color * (1.0 - fragment.a);
	}
	fragColor = vec4(color, 1.0);
}
