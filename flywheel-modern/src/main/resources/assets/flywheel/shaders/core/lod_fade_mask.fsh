#version 450
// How much of the LoD shows at each pixel (R32F, 0 to 1): all of it where no vanilla terrain was
// drawn, fading in over the last fifth of the vanilla render distance. Vanilla terrain is the
// opaque terrain depth and, where the translucent pass changed the depth, translucent terrain (the
// game's depth is reversed: 0 is the sky, larger is nearer).
uniform sampler2D DepthSampler;
uniform sampler2D TerrainSampler;
uniform sampler2D BeforeTranslucentSampler;
uniform sampler2D AfterTranslucentSampler;

layout(std140) uniform LodFadeMask {
	mat4 InverseViewProjection;
	int ZeroToOne;
	float VanillaRadius;
	int TerrainCaptured;
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	float depth = texelFetch(TerrainSampler, pixel, 0).r;
	if (TerrainCaptured == 0) {
		depth = texelFetch(DepthSampler, pixel, 0).r;
	}
	float after = texelFetch(AfterTranslucentSampler, pixel, 0).r;
	if (after != texelFetch(BeforeTranslucentSampler, pixel, 0).r) {
		depth = max(depth, after);
	}
	float mask = 1.0;
	if (depth > 0.0) {
		vec4 position = InverseViewProjection * vec4(texCoord * 2.0 - 1.0, ZeroToOne != 0 ? depth : depth * 2.0 - 1.0, 1.0);
		mask = smoothstep(0.8 * VanillaRadius, VanillaRadius, length(position.xyz / position.w));
	}
	fragColor = vec4(mask, 0.0, 0.0, 0.0);
}
