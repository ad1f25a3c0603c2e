// Puts the OIT result on the main framebuffer, blended ONE, ONE_MINUS_SRC_ALPHA: the coverage of
// a pixel is 1 - exp(-total absorbance) over all 16 bins, and its colour the accumulated
// premultiplied colour normalised by the accumulated weight.
uniform sampler2DArray _flw_coefficients;
uniform sampler2D _flw_accumulated;

out vec4 _flw_color;

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    float absorbance = 0.0;
    for (int layer = 0; layer < 4; layer++) {
        vec4 coefficients = texelFetch(_flw_coefficients, ivec3(pixel, layer), 0);
        absorbance += coefficients.x + coefficients.y + coefficients.z + coefficients.w;
    }
    vec4 sum = texelFetch(_flw_accumulated, pixel, 0);
    if (sum.a < 1e-6) {
        discard;
    }
    float coverage = 1.0 - exp(-absorbance);
    _flw_color = vec4(sum.rgb / sum.a * coverage, coverage);
}
