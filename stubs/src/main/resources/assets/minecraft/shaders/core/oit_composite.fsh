#version 450
// The opaque scene seen through the total transmittance, plus the accumulated translucent colour normalised to the coverage.
uniform sampler2D MainSampler;
uniform sampler2D AccumulateSampler;
uniform sampler2D TransmittanceSampler0;

layout(location = 0) out vec4 fragColor;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	vec4 background = texelFetch(MainSampler, pixel, 0);
	vec4 accumulated = texelFetch(AccumulateSampler, pixel, 0);
	vec4 bins = texelFetch(TransmittanceSampler0, pixel, 0);
	float transmittance = exp(-(bins.x + bins.y + bins.z + bins.w));
	vec3 translucent = accumulated.a > 1e-5 ? accumulated.rgb / accumulated.a * (1.0 - transmittance) : vec3(0.0);
	fragColor = vec4(background.rgb * transmittance + translucent, 1.0);
}
