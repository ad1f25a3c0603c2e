#version 330 core
in vec4 color;
void main() {
/* DRAWBUFFERS:0 */
	gl_FragData[0] = color;
}
