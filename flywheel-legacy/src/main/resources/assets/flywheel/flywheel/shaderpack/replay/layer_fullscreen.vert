#version 430 core

// The replay quad spans 0 to 1; attribute 8 carries its texture coordinates.
layout(location = 0) in vec3 flw_replayPosition;
layout(location = 8) in vec2 flw_replayTexCoord;

out vec2 flw_replayUv;

void main() {
	flw_replayUv = flw_replayTexCoord;
	gl_Position = vec4(flw_replayPosition.xy * 2.0 - 1.0, 0.0, 1.0);
}
