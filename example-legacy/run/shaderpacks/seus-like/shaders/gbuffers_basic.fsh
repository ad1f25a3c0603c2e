#version 120
varying vec4 color;
void main() {
/* DRAWBUFFERS:012 */
	gl_FragData[0] = color;
	gl_FragData[1] = vec4(0.0, 0.0, 1.0, 1.0);
	gl_FragData[2] = vec4(1.0, 0.0, 0.0, 1.0);
}
