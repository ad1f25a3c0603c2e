#include "flywheel:iris/replay/layer.glsl"
// Writes the layer's material into Sundial's gbuffers (colours 0-2, 5 and the node image); pixels
// without the layer get back what was saved before the replay.
uniform sampler2D saved0;
uniform sampler2D saved1;
uniform sampler2D saved2;
uniform sampler2D savedDepth;
uniform sampler2D saved5;
uniform sampler2D savedCloud;
uniform sampler2D backDepth;
layout(location = 0) out vec4 albedo;
layout(location = 1) out vec4 material;
layout(location = 2) out vec4 extra;
layout(location = 3) out vec4 color5;
layout(location = 4) out uvec4 nodeId;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	uint node = flw_layerAt(pixel, layerIndex);
	extra = texelFetch(saved2, pixel, 0);
	color5 = texelFetch(saved5, pixel, 0);
	nodeId = uvec4(imageLoad(flw_layerNode, pixel).r);
	if (node == 0u) {
		albedo = texelFetch(saved0, pixel, 0);
		material = texelFetch(saved1, pixel, 0);
		gl_FragDepth = texelFetch(savedDepth, pixel, 0).r;
		return;
	}
	uvec4 data = flw_layerNodes[node - 1u];
	albedo = unpackUnorm4x8(data.z);
	material = unpackUnorm4x8(data.w);
	gl_FragDepth = uintBitsToFloat(data.y);
}
