// Adapts the game's Improved Transparency producer that follows (its main renamed _flw_nativeMain)
// to Flywheel's OIT. MINECRAFT_OIT_GLSL keeps the game's own OIT include out; the producer's
// remaining reads of the game's OIT targets read empty, so at any stage it writes to fragColor:
//   depth bounds:  (-depth, depth, 0, 0);
//   transmittance: its absorbance -ln(1 - alpha), in one channel;
//   accumulate:    its premultiplied colour (rgb * alpha, alpha).
// native_oit_main.glsl turns that into the output of the Flywheel stage.

#define texelFetch(sampler, pixel, lod) _flw_nativeRead_##sampler(pixel, lod)

vec4 _flw_nativeRead_DepthBoundsSampler(ivec2 pixel, int lod) {
	return vec4(0.0);
}

// The same under the engine name below, for preprocessors that expand an argument before pasting it.
vec4 _flw_nativeRead__flw_blueNoise(ivec2 pixel, int lod) {
	return vec4(0.0);
}

vec4 _flw_nativeRead_TransmittanceSampler0(ivec2 pixel, int lod) {
	return vec4(0.0);
}

vec4 _flw_nativeRead_Coeff0(ivec2 pixel, int lod) {
	return vec4(0.0);
}

vec4 _flw_nativeRead_Coeff1(ivec2 pixel, int lod) {
	return vec4(0.0);
}

vec4 _flw_nativeRead_Coeff2(ivec2 pixel, int lod) {
	return vec4(0.0);
}

vec4 _flw_nativeRead_Coeff3(ivec2 pixel, int lod) {
	return vec4(0.0);
}

// The game's bounds sampler, now unread, is declared under an engine binding of the same kind, so
// the pipeline declares no sampler nobody binds.
#define DepthBoundsSampler _flw_blueNoise
