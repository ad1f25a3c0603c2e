#include "flywheel:iris/replay/layer.glsl"
// Zeroes the work groups just copied into the layer's record when the layer is past the deepest
// list, so the compute's replay does nothing.
layout(local_size_x = 1) in;
layout(std430, binding = 4) buffer _FlwLayerCommands {
	uint flw_layerCommands[];
};
layout(std140) uniform _FlwReplayControl {
	ivec4 flw_replayControl;
};

void main() {
	if (uint(flw_replayControl.x) >= flw_layerCount) {
		uint offset = uint(flw_replayControl.y);
		flw_layerCommands[offset] = 0u;
		flw_layerCommands[offset + 1u] = 0u;
		flw_layerCommands[offset + 2u] = 0u;
	}
}
