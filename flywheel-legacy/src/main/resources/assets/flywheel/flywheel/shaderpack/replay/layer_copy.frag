#version 430 core

// Sundial: keeps the current colour 5 in the saved copy and puts the saved weather back into
// colour 4 before a layer is materialized.
uniform sampler2D color;
uniform sampler2D weather;

in vec2 flw_replayUv;

layout(location = 0) out vec4 flw_saved5;
layout(location = 1) out vec4 flw_weather;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	flw_saved5 = texelFetch(color, pixel, 0);
	flw_weather = texelFetch(weather, pixel, 0);
}
