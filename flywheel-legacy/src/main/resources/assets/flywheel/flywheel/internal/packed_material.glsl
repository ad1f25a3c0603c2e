// Bit layout of the packed material properties, low bit first: 0-2 transparency (ordinal),
// 3-4 write mask (ordinal), 5 use overlay, 6 use light, 7-8 cardinal lighting mode (ordinal),
// 9 ambient occlusion.

uint _flw_bits(uint bits, uint offset, uint width) {
    return (bits >> offset) & ((1u << width) - 1u);
}

void _flw_unpackMaterialProperties(uint bits, out FlwMaterial material) {
    material.transparency = _flw_bits(bits, 0u, 3u);
    material.writeMask = _flw_bits(bits, 3u, 2u);
    material.useOverlay = _flw_bits(bits, 5u, 1u) != 0u;
    material.useLight = _flw_bits(bits, 6u, 1u) != 0u;
    material.cardinalLightingMode = _flw_bits(bits, 7u, 2u);
    material.ambientOcclusion = _flw_bits(bits, 9u, 1u) != 0u;
}
