#version 330 core
in vec4 color;
void main() {
/* DRAWBUFFERS:01 */
	gl_FragData[0] = color;
	gl_FragData[1] = color;
}
