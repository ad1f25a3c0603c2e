#version 330 core
void main() {
/* DRAWBUFFERS:0 */
	gl_FragData[0] = vec4(1.0);
}
