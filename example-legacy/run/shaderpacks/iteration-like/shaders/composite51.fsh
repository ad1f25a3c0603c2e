#version 120
// Format names the colortex format directives use, as the pack's own declarations compile against.
#define RGBA16F 1
uniform sampler2D colortex5;
varying vec2 texcoord;
void main() {
/* DRAWBUFFERS:5 */
	gl_FragData[0] = texture2D(colortex5, texcoord);
}
