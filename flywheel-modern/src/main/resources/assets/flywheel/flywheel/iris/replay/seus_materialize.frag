#include "flywheel:iris/replay/layer.glsl"
// Writes the layer's material into SEUS's colours 1 and 2 (and the motion colour), the node image
// and the mirror of colour 1 (the background behind the layer); pixels without the layer get
// back what was saved before the replay.
uniform sampler2D saved1;
uniform sampler2D saved2;
uniform sampler2D savedDepth;
uniform sampler2D backColor;
uniform sampler2D backDepth;
uniform sampler2D savedOpaque;
layout(location = 0) out vec4 color1;
layout(location = 1) out vec4 color2;
#ifdef FLW_SEUS_MOTION
uniform sampler2D savedMotion;
layout(location = 2) out vec4 motion;
#define FLW_SEUS_NODE_LOCATION 3
#define FLW_SEUS_MIRROR_LOCATION 4
#endif
layout(location = FLW_SEUS_NODE_LOCATION) out uvec4 nodeId;
layout(location = FLW_SEUS_MIRROR_LOCATION) out vec4 mirror;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	uint node = flw_layerAt(pixel, layerIndex);
#ifdef FLW_SEUS_MOTION
	motion = texelFetch(savedMotion, pixel, 0);
#endif
	mirror = texelFetch(backColor, pixel, 0);
	nodeId = uvec4(imageLoad(flw_layerNode, pixel).r);
	if (node == 0u) {
		color1 = texelFetch(saved1, pixel, 0);
		color2 = texelFetch(saved2, pixel, 0);
		gl_FragDepth = texelFetch(savedDepth, pixel, 0).r;
		return;
	}
	uvec4 data = flw_layerNodes[node - 1u];
	color1 = unpackUnorm4x8(data.z);
	color2 = unpackUnorm4x8(data.w);
	gl_FragDepth = uintBitsToFloat(data.y);
}
