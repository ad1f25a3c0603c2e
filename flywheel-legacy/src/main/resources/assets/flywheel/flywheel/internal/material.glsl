// The material properties a draw carries to its shaders, unpacked from _flw_packedMaterial.y.

const uint _FLW_CARDINAL_LIGHTING_MODE_OFF = 0u;
const uint _FLW_CARDINAL_LIGHTING_MODE_CHUNK = 1u;
const uint _FLW_CARDINAL_LIGHTING_MODE_ENTITY = 2u;

struct FlwMaterial {
    uint transparency;
    uint writeMask;
    bool useOverlay;
    bool useLight;
    uint cardinalLightingMode;
    bool ambientOcclusion;
};
