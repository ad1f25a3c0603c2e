// Vanilla fog state, written by FogUniforms (36 bytes, std140, binding 1).
layout(std140, binding = 1) uniform _FlwFogUniforms {
    vec4 flw_fogColor;
    vec2 flw_fogRange;
    int _flw_fogReserved;
    int flw_fogExponential;
    float flw_fogDensity;
};
