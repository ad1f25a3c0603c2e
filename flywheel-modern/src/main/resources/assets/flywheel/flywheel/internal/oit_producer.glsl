// The outputs of the wavelet producer stages (not evaluate). Target 0 is the producer's own output;
// coefficient generation adds targets 1 to 3.

#ifdef _FLW_GENERATE_COEFFICIENTS
layout(location = 1) out vec4 _flw_coefficientsOut1;
layout(location = 2) out vec4 _flw_coefficientsOut2;
layout(location = 3) out vec4 _flw_coefficientsOut3;

// The first four coefficients, for target 0; the others are written here.
vec4 _flw_oitCoefficients(float depth, float absorbance) {
	vec4 coefficients[4];
	_flw_waveletProject(_flw_depthRangePosition(_flw_readDepthRange(), depth), absorbance, coefficients);
	_flw_coefficientsOut1 = coefficients[1];
	_flw_coefficientsOut2 = coefficients[2];
	_flw_coefficientsOut3 = coefficients[3];
	return coefficients[0];
}
#endif

#ifdef _FLW_DEPTH_RANGE
// Blended MAX, so the target ends with (-farthest, nearest) in the game's reversed depth.
vec4 _flw_oitDepthRange(float depth) {
	return vec4(-depth, depth, 0.0, 0.0);
}
#endif
