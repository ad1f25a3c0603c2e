#version 450
// Distant Horizons' LoD depth into the game's depth buffer: each LoD pixel's position, from its LoD
// depth, projected with the game's view-projection. Pixels without LoDs, and LoDs within the
// vanilla render distance, are left alone.
uniform sampler2D LodDepthSampler;

layout(std140) uniform LodDepth {
	mat4 LodInverseViewProjection;
	mat4 ViewProjection;
	float LodFarDepth;
	int LodZeroToOne;
	int ZeroToOne;
	float VanillaRadius;
};

layout(location = 0) in vec2 texCoord;

void main() {
	float lodDepth = texelFetch(LodDepthSampler, ivec2(gl_FragCoord.xy), 0).r;
	if (lodDepth == LodFarDepth) {
		discard;
	}
	vec4 position = LodInverseViewProjection * vec4(texCoord * 2.0 - 1.0, LodZeroToOne != 0 ? lodDepth : lodDepth * 2.0 - 1.0, 1.0);
	position /= position.w;
	if (length(position.xyz) < VanillaRadius) {
		discard;
	}
	vec4 clip = ViewProjection * position;
	float depth = clip.z / clip.w;
	gl_FragDepth = ZeroToOne != 0 ? depth : depth * 0.5 + 0.5;
}
