#version 450
// Translucent terrain producers, Sodium's compact vertices; GPU-driven draws take each region's offset
// from the instance their indirect command starts at.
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
#ifdef _FLW_GPU_TERRAIN
layout(location = 4) in vec4 a_RegionOffset;
#endif

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out vec2 lightCoord;

void main() {
#ifdef _FLW_GPU_TERRAIN
	vec3 region = a_RegionOffset.xyz;
#else
	vec3 region = vec3(pc.RegionOffset);
#endif
	gl_Position = ProjMat * ModelViewMat * vec4(vec3(a_PosXY, a_PosZFlags.x) / 256.0 + region, 1.0);
	uint flags = a_PosZFlags.y;
	vec2 shrink = vec2((flags & 1u) != 0u ? -1.0 : 1.0, (flags & 2u) != 0u ? -1.0 : 1.0) * pc.TexCoordShrink;
	vertexColor = a_Color;
	texCoord0 = vec2(a_TexCoord) / 65535.0 + shrink;
	lightCoord = (vec2((flags >> 4u) & 15u, (flags >> 8u) & 15u) + 0.5) / 16.0;
}
