// Directional shading of a face by its normal, as 1.12 shades block faces: 1.0 up, 0.5 down,
// 0.8 north/south and 0.6 east/west.
float flw_diffuseFactor(vec3 normal) {
    vec3 n = normalize(normal);
    vec3 weights = n * n;
    return min(weights.x * 0.6 + weights.y * (n.y > 0.0 ? 1.0 : 0.5) + weights.z * 0.8, 1.0);
}
