// Helpers the material, light and cutout shaders may call in either stage.

// The light coordinate of full block and sky light, as the lightmap samples it.
const float FLW_FULL_LIGHT = 240.0 / 256.0;

// Light levels 0-15 to the 0-1 light coordinate used by flw_vertexLight.
vec2 flw_lightLevels(vec2 levels) {
    return (levels * 16.0 + 8.0) / 256.0;
}

// Alpha under which a cutout shader with the given threshold discards.
bool flw_belowAlpha(vec4 color, float threshold) {
    return color.a < threshold;
}
