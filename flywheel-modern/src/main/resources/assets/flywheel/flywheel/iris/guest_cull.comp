// Culls one instance type's models: y picks the model, x its instance. Visible instances are
// counted into every draw command of the model and listed, as typeId << 24 | first word, from the
// model's visible base (the commands' base instance).
layout(local_size_x = 64) in;

struct _FlwModel {
	mat4 pose;
	vec4 bounds;
	uvec4 base;
	uvec4 counts;
};

layout(std430) writeonly buffer _FlwVisibleInstances {
	uint _flw_visible[];
};
layout(std430) buffer _FlwGuestCommands {
	uint _flw_commands[];
};
layout(std430) readonly buffer _FlwGuestModels {
	_FlwModel _flw_models[];
};
layout(std430) readonly buffer _FlwGuestDrawIndices {
	uint _flw_drawIndices[];
};
layout(std140) uniform _FlwGuestCull {
	vec4 _flw_planes[6];
};

void main() {
	_FlwModel model = _flw_models[gl_WorkGroupID.y];
	uint index = gl_GlobalInvocationID.x;
	if (index >= model.counts.x) {
		return;
	}
	FlwInstance instance = _flw_unpackInstance(model.base.x, model.base.w, index);
	vec3 center = model.bounds.xyz;
	float radius = model.bounds.w;
	flw_transformBoundingSphere(instance, center, radius);
	center = (model.pose * vec4(center, 1.0)).xyz;
	// Instances sit relative to the camera's block: the slack covers the camera's fraction.
	radius = radius * max(length(model.pose[0].xyz), max(length(model.pose[1].xyz), length(model.pose[2].xyz))) + 2.0;
	for (int i = 0; i < 6; i++) {
		if (dot(_flw_planes[i].xyz, center) + _flw_planes[i].w < -radius) {
			return;
		}
	}
	uint slot = 0u;
	for (uint draw = 0u; draw < model.counts.y; draw++) {
		uint command = _flw_drawIndices[model.base.z + draw] * 12u;
		uint counted = atomicAdd(_flw_commands[command + 1u], 1u);
		if (draw == 0u) {
			slot = counted;
		}
	}
	uint type = _flw_commands[_flw_drawIndices[model.base.z] * 12u + 11u] >> 16;
	_flw_visible[model.base.y + slot] = type << 24 | model.base.x + index * model.base.w;
}
