#version 330 core
uniform sampler2D colortex5;
in vec2 texcoord;
void main() {
	gl_FragData[0] = texture(colortex5, texcoord);
}
