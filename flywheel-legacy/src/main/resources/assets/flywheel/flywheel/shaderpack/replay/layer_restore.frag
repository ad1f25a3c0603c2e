#version 430 core

// Puts the saved banks back before a layer is materialized: colour 7 (both banks) and, with
// FLW_SEUS_RESTORE_COLOR0, colour 0 (both banks) first.
uniform sampler2D saved7Main;
uniform sampler2D saved7Alt;
#ifdef FLW_SEUS_RESTORE_COLOR0
uniform sampler2D saved0Main;
uniform sampler2D saved0Alt;
#endif

in vec2 flw_replayUv;

layout(location = 0) out vec4 flw_out0;
layout(location = 1) out vec4 flw_out1;
#ifdef FLW_SEUS_RESTORE_COLOR0
layout(location = 2) out vec4 flw_out2;
layout(location = 3) out vec4 flw_out3;
#endif

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
#ifdef FLW_SEUS_RESTORE_COLOR0
	flw_out0 = texelFetch(saved0Main, pixel, 0);
	flw_out1 = texelFetch(saved0Alt, pixel, 0);
	flw_out2 = texelFetch(saved7Main, pixel, 0);
	flw_out3 = texelFetch(saved7Alt, pixel, 0);
#else
	flw_out0 = texelFetch(saved7Main, pixel, 0);
	flw_out1 = texelFetch(saved7Alt, pixel, 0);
#endif
}
