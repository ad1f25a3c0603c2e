// Culls the instances of one group, one invocation per object slot. A visible instance is
// appended to its model's visible list; apply.glsl then copies each model's count into its draws.
// Prepended by IndirectPrograms: the version, the instance struct FlwInstance, its unpacking from
// _flw_instances and the type's cull shader, which defines
// void flw_transformBoundingSphere(in FlwInstance instance, inout vec3 centre, inout float radius).
#include "flywheel:internal/indirect/model_descriptor.glsl"
#include "flywheel:internal/indirect/matrices.glsl"

layout(local_size_x = 64) in;

// Model of each object slot, relative to _flw_modelBase; 0xFFFFFFFF marks a free slot.
layout(std430, binding = 0) readonly buffer _FlwObjectModels {
    uint _flw_objectModels[];
};

layout(std430, binding = 2) writeonly buffer _FlwDrawInstanceIndex {
    uint _flw_drawInstanceIndex[];
};

layout(std430, binding = 3) buffer _FlwModels {
    _FlwModelDescriptor _flw_models[];
};

layout(std430, binding = 7) readonly buffer _FlwCullMatrices {
    _FlwMatrices _flw_matrices[];
};

// The group: object slots, first object-model entry, first instance word, words per instance,
// first model, and first word of its visible-instance lists.
uniform uint _flw_objectCount;
uniform uint _flw_objectModelBase;
uniform uint _flw_objectBase;
uniform uint _flw_objectStride;
uniform uint _flw_modelBase;
uniform uint _flw_indexBase;

// Shadow passes cull against the shadow frustum planes (camera-relative, inside where
// dot(plane.xyz, p) + plane.w >= 0) and the shadow distance; other passes keep every instance.
uniform bool _flw_shadowCull;
uniform int _flw_shadowPlaneCount;
uniform vec4 _flw_shadowPlanes[13];
uniform float _flw_shadowDistance;
uniform vec3 _flw_shadowOriginOffset;

bool _flw_isVisible(vec3 centre, float radius) {
    if (!_flw_shadowCull) {
        return true;
    }
    vec3 camera = centre + _flw_shadowOriginOffset;
    for (int i = 0; i < min(_flw_shadowPlaneCount, 13); i++) {
        if (dot(_flw_shadowPlanes[i].xyz, camera) + _flw_shadowPlanes[i].w < -radius) {
            return false;
        }
    }
    return _flw_shadowDistance <= 0.0 || length(camera) - radius <= _flw_shadowDistance;
}

void main() {
    uint object = gl_GlobalInvocationID.x;
    if (object >= _flw_objectCount) {
        return;
    }
    uint modelIndex = _flw_objectModels[_flw_objectModelBase + object];
    if (modelIndex == 0xFFFFFFFFu) {
        return;
    }
    modelIndex += _flw_modelBase;
    _FlwModelDescriptor model = _flw_models[modelIndex];

    vec3 centre = model.boundingSphere.xyz;
    float radius = model.boundingSphere.w;
    flw_transformBoundingSphere(_flw_unpackInstance_0(_flw_objectBase + object * _flw_objectStride), centre, radius);
    if (model.matrixIndex != 0xFFFFFFFFu) {
        mat4 pose;
        mat3 normal;
        _flw_unpackMatrices(_flw_matrices[model.matrixIndex], pose, normal);
        centre = (pose * vec4(centre, 1.0)).xyz;
        radius *= max(length(pose[0].xyz), max(length(pose[1].xyz), length(pose[2].xyz)));
    }

    if (_flw_isVisible(centre, radius)) {
        uint slot = atomicAdd(_flw_models[modelIndex].instanceCount, 1u);
        _flw_drawInstanceIndex[_flw_indexBase + model.baseInstance + slot] = object;
    }
}
