// Flywheel's entry point around the game producer's: runs it, then writes what the Flywheel stage
// makes of its output (see native_oit.glsl). Additive producers (OIT_ADDITIVE) absorb nothing and
// are drawn by the emission stage only.
#undef main
#undef texelFetch

void main() {
	_flw_nativeMain();
	float depth = gl_FragCoord.z;
#if defined(_FLW_INSERT)
	_flw_oitInsert(fragColor, depth);
#elif defined(_FLW_DEPTH_RANGE)
	fragColor = _flw_oitDepthRange(depth);
#elif defined(_FLW_GENERATE_COEFFICIENTS)
#ifdef OIT_ADDITIVE
	discard;
#else
	fragColor = _flw_oitCoefficients(depth, dot(fragColor, vec4(1.0)));
#endif
#elif defined(_FLW_EVALUATE)
#if defined(_FLW_OIT_EMISSION) != defined(OIT_ADDITIVE)
	discard;
#else
	vec4 color = fragColor;
	float transmittance = _flw_oitTransmittance(depth, -log(max(1.0 - color.a, 1e-4)));
#ifdef _FLW_OIT_EMISSION
	fragColor = vec4(color.rgb * transmittance, 0.0);
#else
	fragColor = color * transmittance;
#endif
#endif
#endif
}
