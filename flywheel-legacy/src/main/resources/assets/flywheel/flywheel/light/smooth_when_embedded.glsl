// Smooth light for draws embedded in an environment (which move, so their vertex light is stale),
// flat light otherwise.
void flw_shaderLight() {
#ifdef FLW_EMBEDDED
    vec2 light;
    float ao;
    if (flw_light(flw_vertexPos.xyz, flw_vertexNormal, light, ao)) {
        flw_fragLight = max(flw_fragLight, light);
        if (flw_material.ambientOcclusion) {
            flw_applyAo(ao);
        }
    }
#endif
}
