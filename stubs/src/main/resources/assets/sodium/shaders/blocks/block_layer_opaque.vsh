#version 450
// Sodium's terrain vertices: region-local positions (1/256 block), packed light and uv-shrink flags, atlas uv (unorm16).
// Under Vulkan PC is a push-constant block; elsewhere the same 20 bytes are the uniform block _push_constants.
#ifndef VULKAN
#define push_constant std140
#define PC _push_constants
#endif
layout(std140) uniform Projection {
	mat4 ProjMat;
};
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

layout(location = 0) in uvec2 a_PosXY;
layout(location = 1) in uvec2 a_PosZFlags;
layout(location = 2) in vec4 a_Color;
layout(location = 3) in uvec2 a_TexCoord;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out vec2 lightCoord;
layout(location = 3) out float fogDistance;

void main() {
	vec4 view = ModelViewMat * vec4(vec3(a_PosXY, a_PosZFlags.x) / 256.0 + vec3(pc.RegionOffset), 1.0);
	gl_Position = ProjMat * view;
	uint flags = a_PosZFlags.y;
	vec2 shrink = vec2((flags & 1u) != 0u ? -1.0 : 1.0, (flags & 2u) != 0u ? -1.0 : 1.0) * pc.TexCoordShrink;
	vertexColor = a_Color;
	texCoord0 = vec2(a_TexCoord) / 65535.0 + shrink;
	lightCoord = (vec2((flags >> 4u) & 15u, (flags >> 8u) & 15u) + 0.5) / 16.0;
	fogDistance = length(view.xyz);
}
