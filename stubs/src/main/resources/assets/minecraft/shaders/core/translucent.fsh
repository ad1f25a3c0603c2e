#version 450
// Improved Transparency producer, one stage per define:
// OIT_DEPTH_BOUNDS   writes (-depth, depth), blended MAX: the farthest and nearest translucent depth (reversed depth);
// OIT_TRANSMITTANCE  adds the fragment's absorbance -ln(1 - alpha) to the one of four bins between them it falls in;
// OIT_ACCUMULATE     adds its premultiplied colour, weighted by the transmittance of the bins in front of it.
uniform sampler2D Sampler0;
uniform sampler2D Sampler2;
#ifndef OIT_DEPTH_BOUNDS
uniform sampler2D DepthBoundsSampler;
#endif
#ifdef OIT_ACCUMULATE
uniform sampler2D TransmittanceSampler0;
#endif

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) in vec2 lightCoord;

layout(location = 0) out vec4 fragColor;

void main() {
	vec4 color = texture(Sampler0, texCoord0) * vertexColor;
	color.rgb *= texture(Sampler2, lightCoord).rgb;
	if (color.a < 0.004) {
		discard;
	}
	float depth = gl_FragCoord.z;
#ifdef OIT_DEPTH_BOUNDS
	fragColor = vec4(-depth, depth, 0.0, 0.0);
#else
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	vec2 bounds = texelFetch(DepthBoundsSampler, pixel, 0).xy;
	float far = -bounds.x;
	int bin = min(int(clamp((bounds.y - depth) / max(bounds.y - far, 1e-7), 0.0, 1.0) * 4.0), 3);
	float absorbance = -log(max(1.0 - color.a, 1e-4));
#ifdef OIT_TRANSMITTANCE
	vec4 bins = vec4(0.0);
	bins[bin] = absorbance;
	fragColor = bins;
#else
	vec4 bins = texelFetch(TransmittanceSampler0, pixel, 0);
	float before = 0.5 * max(bins[bin] - absorbance, 0.0);
	for (int i = 0; i < bin; i++) {
		before += bins[i];
	}
	float weight = color.a * exp(-before);
	fragColor = vec4(color.rgb * weight, weight);
#endif
#endif
}
