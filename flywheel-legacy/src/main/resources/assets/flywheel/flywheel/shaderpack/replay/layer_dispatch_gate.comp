#version 430 core

// The native group counts of an indirect compute were copied into the layer's slot at offset
// (in words); a layer whose draw has no instance dispatches nothing.
layout(local_size_x = 1) in;

layout(std430, binding = FLW_REPLAY_COMMANDS) buffer FlwReplayCommands {
	uint flw_commands[];
};

uniform uint layer;
uniform uint offset;

void main() {
	if (flw_commands[layer * uint(FLW_REPLAY_WORDS) + 1u] == 0u) {
		flw_commands[offset] = 0u;
		flw_commands[offset + 1u] = 0u;
		flw_commands[offset + 2u] = 0u;
	}
}
