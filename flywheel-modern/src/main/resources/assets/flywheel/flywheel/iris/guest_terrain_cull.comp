// One workgroup per captured region, one invocation per section: each section Sodium lists as
// visible with indices in the pass becomes a draw command (base instance: the region's slot, for
// its origin) in the block of its run, the regions sharing its geometry buffer.
layout(local_size_x = 256) in;

layout(std430) readonly buffer _FlwTerrainRegions {
	ivec4 _flw_regions[];
};
layout(std430) readonly buffer _FlwTerrainSections {
	uvec2 _flw_sections[];
};
layout(std430) readonly buffer _FlwTerrainVisibility {
	uint _flw_visibility[];
};
layout(std430) writeonly buffer _FlwTerrainCommands {
	uint _flw_commands[];
};
layout(std430) buffer _FlwTerrainCounts {
	uint _flw_counts[];
};
layout(std140) uniform _FlwTerrainCull {
	ivec4 _flw_cameraMode;
};

void main() {
	uint slot = gl_WorkGroupID.x;
	uint section = gl_LocalInvocationID.x;
	ivec4 region = _flw_regions[slot];
	if ((_flw_visibility[slot * 8u + (section >> 5)] >> (section & 31u) & 1u) == 0u) {
		return;
	}
	uvec2 draw = _flw_sections[uint(region.w & 0xFFFF) * 256u + section];
	if (draw.y == 0u) {
		return;
	}
	uint run = uint(region.w) >> 16;
	uint command = (run * 1792u + atomicAdd(_flw_counts[run], 1u)) * 5u;
	_flw_commands[command] = draw.y;
	_flw_commands[command + 1u] = 1u;
	_flw_commands[command + 2u] = 0u;
	_flw_commands[command + 3u] = draw.x;
	_flw_commands[command + 4u] = slot;
}
