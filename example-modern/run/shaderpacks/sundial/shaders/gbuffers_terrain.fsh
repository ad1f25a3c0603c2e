#version 330 core
in vec4 color;
void main() {
/* DRAWBUFFERS:01 */
	gl_FragData[0] = color;
	gl_FragData[1] = vec4(0.2, 0.4, 0.6, 1.0);
}
