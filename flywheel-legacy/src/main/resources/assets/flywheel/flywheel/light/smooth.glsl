// Smooth light: the light stored for the blocks around the position, blended over the face, with
// ambient occlusion when the material asks for it. Where no light is stored, the vertex light
// stays.
void flw_shaderLight() {
    vec2 light;
    float ao;
    if (flw_light(flw_vertexPos.xyz, flw_vertexNormal, light, ao)) {
        flw_fragLight = max(flw_fragLight, light);
        if (flw_material.ambientOcclusion) {
            flw_applyAo(ao);
        }
    }
}
