// Vanilla fog (FogUniforms): linear between the range start and end, or exponential with the
// density, by flw_distance; the colour's alpha is kept.
vec4 flw_fogFilter(vec4 color) {
    float visibility;
    if (flw_fogExponential != 0) {
        visibility = exp(-flw_fogDensity * flw_distance);
    } else {
        visibility = clamp((flw_fogRange.y - flw_distance) / max(flw_fogRange.y - flw_fogRange.x, 1e-4), 0.0, 1.0);
    }
    return vec4(mix(flw_fogColor.rgb, color.rgb, visibility), color.a);
}
