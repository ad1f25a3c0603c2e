#version 330 core
in vec4 color;
void main() {
/* DRAWBUFFERS:0 */
	gl_FragData[0] = vec4(color.rgb * 0.5, 1.0);
}
