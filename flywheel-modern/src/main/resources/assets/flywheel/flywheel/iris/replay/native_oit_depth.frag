// Fills depth with the nearest translucent depth of the wavelet range (the largest depth in the
// main pass's reversed depth, the smallest in the shadow map); pixels without translucency keep
// theirs.
uniform sampler2D _flw_depthRange;

void main() {
	vec2 range = texelFetch(_flw_depthRange, ivec2(gl_FragCoord.xy), 0).xy;
	if (range.y < -1.0e29) {
		discard;
	}
#ifdef FLW_OIT_SHADOW_DEPTH
	gl_FragDepth = -range.x;
#else
	gl_FragDepth = range.y;
#endif
}
