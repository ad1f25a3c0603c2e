#version 120
uniform sampler2D colortex5;
varying vec2 texcoord;
void main() {
/* DRAWBUFFERS:5 */
	gl_FragData[0] = texture2D(colortex5, texcoord);
}
