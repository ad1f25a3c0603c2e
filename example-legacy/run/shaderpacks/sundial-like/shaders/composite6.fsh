#version 120
uniform sampler2D colortex5;
uniform sampler2D colortex1;
varying vec2 texcoord;
void main() {
/* DRAWBUFFERS:5 */
	gl_FragData[0] = texture2D(colortex5, texcoord) * 0.9 + abs(texture2D(colortex1, texcoord)) * 0.1;
}
