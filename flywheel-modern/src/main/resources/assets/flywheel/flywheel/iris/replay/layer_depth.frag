#include "flywheel:iris/replay/layer.glsl"
// Advances past a resolved layer: its resolved colour becomes the background and its depth the
// opaque depth the nearer layers are drawn over.
uniform sampler2D color;
layout(location = 0) out vec4 back;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	uint node = flw_layerAt(pixel, layerIndex);
	if (node == 0u) {
		discard;
	}
	back = texelFetch(color, pixel, 0);
	gl_FragDepth = uintBitsToFloat(flw_layerNodes[node - 1u].y);
}
