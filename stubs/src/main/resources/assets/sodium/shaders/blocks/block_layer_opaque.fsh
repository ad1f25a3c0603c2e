#version 450
// Sodium's opaque terrain: atlas colour, cut out below the pass's alpha cutoff, lit by the lightmap, fogged.
#ifndef VULKAN
#define push_constant std140
#define PC _push_constants
#endif
layout(std140) uniform ChunkData {
	mat4 ModelViewMat;
	vec4 FogColor;
	float FogStart;
	float FogEnd;
};
layout(push_constant) uniform PC {
	ivec3 RegionOffset;
	float AlphaCutoff;
	float TexCoordShrink;
} pc;
uniform sampler2D Sampler0;
uniform sampler2D Sampler2;

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) in vec2 lightCoord;
layout(location = 3) in float fogDistance;

layout(location = 0) out vec4 fragColor;

void main() {
	vec4 color = texture(Sampler0, texCoord0) * vertexColor;
	if (color.a < pc.AlphaCutoff) {
		discard;
	}
	color.rgb *= texture(Sampler2, lightCoord).rgb;
	float fog = clamp((fogDistance - FogStart) / max(FogEnd - FogStart, 1e-4), 0.0, 1.0);
	fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), 1.0);
}
