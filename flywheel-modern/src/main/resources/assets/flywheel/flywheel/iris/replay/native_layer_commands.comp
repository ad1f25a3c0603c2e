#include "flywheel:iris/replay/layer.glsl"
// Writes each layer's record in pack storage 4: the quad's draw command, then the work groups of
// each compute, all zero for layers past the deepest list so their replay draws nothing.
layout(local_size_x = 64) in;
layout(std430, binding = 4) writeonly buffer _FlwLayerCommands {
	uint flw_layerCommands[];
};
layout(std430) readonly buffer _FlwReplayGroups {
	uvec4 flw_replayGroups[];
};
layout(std140) uniform _FlwReplayControl {
	ivec4 flw_replayControl;
};

void main() {
	uint layer = gl_GlobalInvocationID.x;
	if (layer >= uint(flw_replayControl.x)) {
		return;
	}
	bool live = layer < flw_layerCount;
	uint base = layer * uint(flw_replayControl.y);
	flw_layerCommands[base] = 6u;
	flw_layerCommands[base + 1u] = live ? 1u : 0u;
	flw_layerCommands[base + 2u] = 0u;
	flw_layerCommands[base + 3u] = 0u;
	flw_layerCommands[base + 4u] = 0u;
	for (uint i = 0u; i < uint(flw_replayControl.z); i++) {
		uvec3 groups = live ? flw_replayGroups[i].xyz : uvec3(0u);
		flw_layerCommands[base + 5u + i * 3u] = groups.x;
		flw_layerCommands[base + 6u + i * 3u] = groups.y;
		flw_layerCommands[base + 7u + i * 3u] = groups.z;
	}
}
