// Storage the indirect guest vertex stage reads. The draw id comes from
// GL_ARB_shader_draw_parameters, enabled by the wrapper; _flw_baseDraw is the index of the first
// command of the multi-draw.
#include "flywheel:internal/indirect/draw_command.glsl"
#include "flywheel:internal/indirect/matrices.glsl"

layout(std430, binding = 2) readonly buffer _FlwGuestVisibleInstances {
    uint _flw_instanceIndices[];
};

layout(std430, binding = 4) readonly buffer _FlwGuestDraws {
    MeshDrawCommand _flw_drawCommands[];
};

layout(std430, binding = 7) readonly buffer _FlwGuestMatrices {
    _FlwMatrices _flw_matrices[];
};

uniform uint _flw_baseDraw;

#define _flw_drawId gl_DrawIDARB
