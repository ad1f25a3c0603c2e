// Copies each model's visible count and list start into the draws of one group, one invocation
// per draw command.
#include "flywheel:internal/indirect/draw_command.glsl"
#include "flywheel:internal/indirect/model_descriptor.glsl"

layout(local_size_x = 64) in;

layout(std430, binding = 3) readonly buffer _FlwModels {
    _FlwModelDescriptor _flw_models[];
};

layout(std430, binding = 4) buffer _FlwDraws {
    MeshDrawCommand _flw_drawCommands[];
};

// The group's first draw command, its draw count, and its first model.
uniform uint _flw_drawBase;
uniform uint _flw_drawCount;
uniform uint _flw_modelBase;

void main() {
    uint draw = gl_GlobalInvocationID.x;
    if (draw >= _flw_drawCount) {
        return;
    }
    draw += _flw_drawBase;
    _FlwModelDescriptor model = _flw_models[_flw_modelBase + _flw_drawCommands[draw].modelIndex];
    _flw_drawCommands[draw].instanceCount = model.instanceCount;
    _flw_drawCommands[draw].baseInstance = model.baseInstance;
}
