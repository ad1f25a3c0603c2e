// Order-independent transparency for native terrain, in three passes chosen by one define:
// _FLW_DEPTH_RANGE writes (-depth, depth) under MAX blending, giving the nearest and farthest
// translucent depth per pixel; _FLW_COLLECT_COEFFS adds each fragment's absorbance,
// -log(1 - alpha), to one of 16 depth bins across that range (four RGBA layers, additive
// blending); _FLW_EVALUATE weights the premultiplied colour by the transmittance in front of the
// fragment, read from the bins, and adds it up. Native chunk programs and the instanced OIT
// programs (which define _FLW_OIT_LIBRARY, leaving out the stand-alone main) call
// _flw_writeChunkOit with their final colour.

#define _FLW_OIT_BINS 16

uniform sampler2D _flw_depthRange;
uniform sampler2DArray _flw_coefficients;

#ifdef _FLW_DEPTH_RANGE
out vec2 _flw_depthRange_out;
#endif
#ifdef _FLW_COLLECT_COEFFS
out vec4 _flw_coeffs0;
out vec4 _flw_coeffs1;
out vec4 _flw_coeffs2;
out vec4 _flw_coeffs3;
#endif
#ifdef _FLW_EVALUATE
out vec4 _flw_accumulate;
#endif

float _flw_oitDepth() {
    return gl_FragCoord.z;
}

// Position of the fragment within the pixel's depth range, in bins.
float _flw_oitBin() {
    vec2 range = texelFetch(_flw_depthRange, ivec2(gl_FragCoord.xy), 0).xy;
    float nearest = -range.x;
    float farthest = range.y;
    float t = (_flw_oitDepth() - nearest) / max(farthest - nearest, 1e-6);
    return clamp(t, 0.0, 1.0) * float(_FLW_OIT_BINS - 1);
}

float _flw_absorbance(float alpha) {
    return -log(1.0 - clamp(alpha, 0.0, 0.999));
}

void _flw_writeChunkOit(vec4 color) {
#ifdef _FLW_DEPTH_RANGE
    float depth = _flw_oitDepth();
    _flw_depthRange_out = vec2(-depth, depth);
#endif
#ifdef _FLW_COLLECT_COEFFS
    float bins[_FLW_OIT_BINS];
    for (int i = 0; i < _FLW_OIT_BINS; i++) {
        bins[i] = 0.0;
    }
    bins[int(_flw_oitBin() + 0.5)] = _flw_absorbance(color.a);
    _flw_coeffs0 = vec4(bins[0], bins[1], bins[2], bins[3]);
    _flw_coeffs1 = vec4(bins[4], bins[5], bins[6], bins[7]);
    _flw_coeffs2 = vec4(bins[8], bins[9], bins[10], bins[11]);
    _flw_coeffs3 = vec4(bins[12], bins[13], bins[14], bins[15]);
#endif
#ifdef _FLW_EVALUATE
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    int own = int(_flw_oitBin() + 0.5);
    float absorbance = 0.0;
    for (int layer = 0; layer < 4; layer++) {
        vec4 coefficients = texelFetch(_flw_coefficients, ivec3(pixel, layer), 0);
        for (int c = 0; c < 4; c++) {
            int bin = layer * 4 + c;
            // Bins in front count whole; the fragment's own bin counts half, as on average half
            // of it lies in front.
            absorbance += bin < own ? coefficients[c] : bin == own ? 0.5 * coefficients[c] : 0.0;
        }
    }
    // Without the fragment's own share, a lone fragment keeps its full colour.
    absorbance = max(absorbance - 0.5 * _flw_absorbance(color.a), 0.0);
    float transmittance = exp(-absorbance);
    _flw_accumulate = vec4(color.rgb * color.a, color.a) * transmittance;
#endif
}

#ifndef _FLW_OIT_LIBRARY
void main() {
    _flw_writeChunkOit(vec4(1.0));
}
#endif
