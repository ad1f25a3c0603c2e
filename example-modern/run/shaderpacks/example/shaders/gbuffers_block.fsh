#version 330 core
uniform sampler2D gtexture;
in vec4 color;
in vec2 texcoord;
void main() {
/* DRAWBUFFERS:0 */
	gl_FragData[0] = color * texture(gtexture, texcoord);
}
