// The fragment half of the guest contract. A pack's contract program (clrwl_gbuffers_*) passes
// the colour it sampled; Flywheel's material, light and cutout run on it and the results come
// back for the pack to shade with: the colour (vertex colour, material, directional shading and
// ambient occlusion applied), the light coordinate, the ambient occlusion factor and the overlay
// colour (mix(overlay.rgb, color.rgb, overlay.a) applies it; white with alpha 1 when unused).
void clrwl_computeFragment(vec4 sampleColor, out vec4 fragColor, out vec2 fragLight, out float ao, out vec4 overlayColor) {
    _flw_unpackMaterialProperties(_flw_packedMaterial.y, flw_material);
    flw_sampleColor = sampleColor;
#ifdef _FLW_GUEST_CRUMBLING
    // Breaking overlays show the crack texture alone.
    flw_fragColor = sampleColor;
#else
    flw_fragColor = flw_vertexColor * sampleColor;
#endif
    flw_fragOverlay = flw_vertexOverlay;
    flw_fragLight = flw_vertexLight;
    flw_fragDiffuse = flw_material.cardinalLightingMode != _FLW_CARDINAL_LIGHTING_MODE_OFF;
    // Distance from the render origin; the fragment stage has no camera position.
    flw_distance = length(flw_vertexPos.xyz);
    _flw_appliedAo = 1.0;
    _flw_trackedAo = false;

    flw_materialFragment();
#ifndef _FLW_GUEST_CRUMBLING
    flw_shaderLight();
#endif
    if (!flw_material.useLight) {
        flw_fragLight = vec2(FLW_FULL_LIGHT);
    }
    // With old lighting on, the pack expects the vanilla directional shading already applied.
    if (flw_fragDiffuse && _flw_packOldLighting) {
        flw_fragColor.rgb *= flw_diffuseFactor(flw_vertexNormal);
    }
    if (flw_discardPredicate(flw_fragColor)) {
        discard;
    }

    fragColor = flw_fragColor;
    fragLight = flw_fragLight;
    ao = _flw_appliedAo;
    overlayColor = flw_material.useOverlay ? texelFetch(flw_overlayTex, flw_fragOverlay, 0) : vec4(1.0);
}
