#version 430 core

// One invocation per replayed layer writes its command record: an indexed indirect draw of the
// replay quad (six indices, one instance while the layer exists), then the group counts of each
// compute, zero for absent layers. A capture with fallback flags replays no layer.
layout(local_size_x = 64) in;

layout(std430, binding = FLW_REPLAY_COUNTS) readonly buffer FlwReplayCounts {
	uint flw_demand;
	uint flw_fallback;
	uint flw_layers;
	uint flw_observed;
};

layout(std430, binding = FLW_REPLAY_COMMANDS) writeonly buffer FlwReplayCommands {
	uint flw_commands[];
};

uniform uint bound;
#if FLW_REPLAY_COMPUTES > 0
uniform uvec3 workGroups[FLW_REPLAY_COMPUTES];
#endif

void main() {
	uint layer = gl_GlobalInvocationID.x;
	if (layer >= bound) {
		return;
	}
	bool present = flw_fallback == 0u && layer < flw_layers;
	uint base = layer * uint(FLW_REPLAY_WORDS);
	flw_commands[base] = 6u;
	flw_commands[base + 1u] = present ? 1u : 0u;
	flw_commands[base + 2u] = 0u;
	flw_commands[base + 3u] = 0u;
	flw_commands[base + 4u] = 0u;
#if FLW_REPLAY_COMPUTES > 0
	for (uint i = 0u; i < uint(FLW_REPLAY_COMPUTES); i++) {
		uvec3 groups = present ? workGroups[i] : uvec3(0u);
		flw_commands[base + 5u + i * 3u] = groups.x;
		flw_commands[base + 6u + i * 3u] = groups.y;
		flw_commands[base + 7u + i * 3u] = groups.z;
	}
#endif
}
