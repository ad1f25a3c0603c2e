#version 330 core
uniform sampler2D colortex1;
in vec2 texcoord;
void main() {
	gl_FragData[0] = texture(colortex1, texcoord);
}
