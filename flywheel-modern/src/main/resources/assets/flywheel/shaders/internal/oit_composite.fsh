#version 450
// The engine's wavelet OIT result over the main image: the opaque scene seen through the total
// transmittance (exp of minus the scaling coefficient, the absorbance over the whole depth range),
// plus the accumulated colour normalised to the coverage, plus the additive emission.
uniform sampler2D MainSampler;
uniform sampler2D AccumulateSampler;
uniform sampler2D EmissionSampler;
uniform sampler2D CoefficientsSampler;

layout(location = 0) out vec4 fragColor;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	float transmittance = exp(-max(texelFetch(CoefficientsSampler, pixel, 0).x, 0.0));
	vec4 sum = texelFetch(AccumulateSampler, pixel, 0);
	vec3 translucent = sum.a > 1e-5 ? sum.rgb / sum.a * (1.0 - transmittance) : vec3(0.0);
	vec3 background = texelFetch(MainSampler, pixel, 0).rgb;
	fragColor = vec4(background * transmittance + translucent + texelFetch(EmissionSampler, pixel, 0).rgb, 1.0);
}
