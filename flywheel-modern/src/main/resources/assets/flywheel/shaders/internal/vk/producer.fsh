#version 450
// Flywheel's Vulkan producers, written like the game's Improved Transparency producer of the stage
// they are compiled for, so flywheel:internal/native_oit_main.glsl makes the Flywheel stage of them.
#ifdef _FLW_TEXTURED
uniform sampler2D Sampler0;
#endif
uniform sampler2D Sampler2;

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) in vec2 lightCoord;

layout(location = 0) out vec4 fragColor;

void main() {
	vec4 color = vertexColor;
#ifdef _FLW_TEXTURED
	color *= texture(Sampler0, texCoord0);
#endif
	color.rgb *= texture(Sampler2, lightCoord).rgb;
	if (color.a < 0.004) {
		discard;
	}
#if defined(OIT_DEPTH_BOUNDS)
	fragColor = vec4(-gl_FragCoord.z, gl_FragCoord.z, 0.0, 0.0);
#elif defined(OIT_TRANSMITTANCE)
	fragColor = vec4(-log(max(1.0 - color.a, 1e-4)), 0.0, 0.0, 0.0);
#else
	fragColor = vec4(color.rgb * color.a, color.a);
#endif
}
