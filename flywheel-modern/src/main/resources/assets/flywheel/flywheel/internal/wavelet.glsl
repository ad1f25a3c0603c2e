// Wavelet OIT: a pixel's absorbance along its translucent depth range, t = 0 at the nearest and 1 at
// the farthest translucent fragment, as 16 Haar coefficients: index 0 the scaling function, index
// 2^j + m the wavelet of level j (0..3) at offset m. Coefficient k is channel k % 4 of target k / 4.
// The depth range texel holds (-farthest, nearest) depth, as the game's depth bounds do (its depth
// is reversed: larger is nearer).
// Stages: _FLW_DEPTH_RANGE, _FLW_GENERATE_COEFFICIENTS, _FLW_EVALUATE.

#if defined(_FLW_GENERATE_COEFFICIENTS) || defined(_FLW_EVALUATE)
#ifdef _FLW_OIT_LOCAL_READ
layout(input_attachment_index = 0) uniform subpassInput _flw_depthRange;
#define _flw_readDepthRange() subpassLoad(_flw_depthRange)
#else
uniform sampler2D _flw_depthRange;
#define _flw_readDepthRange() texelFetch(_flw_depthRange, ivec2(gl_FragCoord.xy), 0)
#endif
#endif

#ifdef _FLW_EVALUATE
#ifdef _FLW_OIT_LOCAL_READ
layout(input_attachment_index = 1) uniform subpassInput _flw_coefficients0;
layout(input_attachment_index = 2) uniform subpassInput _flw_coefficients1;
layout(input_attachment_index = 3) uniform subpassInput _flw_coefficients2;
layout(input_attachment_index = 4) uniform subpassInput _flw_coefficients3;
#define _flw_readCoefficients(i) subpassLoad(_flw_coefficients##i)
#elif defined(_FLW_COEFF_ARRAY)
uniform sampler2DArray _flw_coefficients;
#define _flw_readCoefficients(i) texelFetch(_flw_coefficients, ivec3(gl_FragCoord.xy, i), 0)
#else
uniform sampler2D _flw_coefficients0;
uniform sampler2D _flw_coefficients1;
uniform sampler2D _flw_coefficients2;
uniform sampler2D _flw_coefficients3;
#define _flw_readCoefficients(i) texelFetch(_flw_coefficients##i, ivec2(gl_FragCoord.xy), 0)
#endif
#endif

const int _FLW_WAVELET_RANK = 16;

// The fragment's place in the pixel's depth range, in [0, 1).
float _flw_depthRangePosition(vec4 range, float depth) {
	float far = -range.x;
	return clamp((range.y - depth) / max(range.y - far, 1e-7), 0.0, 0.99999);
}

// Basis function k at t.
float _flw_haar(int k, float t) {
	if (k == 0) {
		return 1.0;
	}
	int level = findMSB(k);
	float scale = float(1 << level);
	float x = t * scale - float(k - (1 << level));
	return x < 0.0 || x >= 1.0 ? 0.0 : (x < 0.5 ? sqrt(scale) : -sqrt(scale));
}

// The integral of basis function k from 0 to t.
float _flw_haarIntegral(int k, float t) {
	if (k == 0) {
		return t;
	}
	int level = findMSB(k);
	float scale = float(1 << level);
	float x = t * scale - float(k - (1 << level));
	return x <= 0.0 || x >= 1.0 ? 0.0 : (0.5 - abs(x - 0.5)) / sqrt(scale);
}

// The coefficients of absorbance concentrated at t.
void _flw_waveletProject(float t, float absorbance, out vec4 coefficients[4]) {
	for (int k = 0; k < _FLW_WAVELET_RANK; k++) {
		coefficients[k >> 2][k & 3] = absorbance * _flw_haar(k, t);
	}
}

// The absorbance from the nearest translucent depth up to t.
float _flw_waveletOpticalDepth(vec4 coefficients[4], float t) {
	float sum = 0.0;
	for (int k = 0; k < _FLW_WAVELET_RANK; k++) {
		sum += coefficients[k >> 2][k & 3] * _flw_haarIntegral(k, t);
	}
	return sum;
}

// The transmittance in front of a fragment of the given absorbance at t: everything in the cells
// before its own, and half of what else shares its cell.
float _flw_waveletTransmittance(vec4 coefficients[4], float t, float absorbance) {
	float cell = 1.0 / float(_FLW_WAVELET_RANK);
	float start = floor(t / cell) * cell;
	float before = _flw_waveletOpticalDepth(coefficients, start);
	float within = _flw_waveletOpticalDepth(coefficients, start + cell) - before;
	return exp(-(before + 0.5 * max(within - absorbance, 0.0)));
}

#ifdef _FLW_EVALUATE
float _flw_oitTransmittance(float depth, float absorbance) {
	vec4 coefficients[4] = vec4[4](_flw_readCoefficients(0), _flw_readCoefficients(1), _flw_readCoefficients(2), _flw_readCoefficients(3));
	return _flw_waveletTransmittance(coefficients, _flw_depthRangePosition(_flw_readDepthRange(), depth), absorbance);
}
#endif
