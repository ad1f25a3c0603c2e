#version 450
// Distant Horizons' apply and fade: LoD colour over the game's colour where LoDs were drawn: by SkyAlpha where the game
// drew nothing (its reversed depth is 0), else by the camera distance the game's depth gives, 0 at FadeStart to 1 at FadeEnd.
uniform sampler2D LodColor;
uniform sampler2D LodDepth;
uniform sampler2D McColor;
uniform sampler2D McDepth;

layout(std140) uniform DhApply {
	mat4 InverseViewProjection;
	float FadeStart;
	float FadeEnd;
	float SkyAlpha;
	int ZeroToOne;
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	vec4 game = texelFetch(McColor, pixel, 0);
	float alpha = 0.0;
	if (texelFetch(LodDepth, pixel, 0).r > 0.0) {
		float depth = texelFetch(McDepth, pixel, 0).r;
		alpha = SkyAlpha;
		if (depth > 0.0) {
			vec4 pos = InverseViewProjection * vec4(texCoord * 2.0 - 1.0, ZeroToOne != 0 ? depth : depth * 2.0 - 1.0, 1.0);
			alpha = clamp((length(pos.xyz / pos.w) - FadeStart) / (FadeEnd - FadeStart), 0.0, 1.0);
		}
	}
	fragColor = vec4(mix(game.rgb, texelFetch(LodColor, pixel, 0).rgb, alpha), game.a);
}
