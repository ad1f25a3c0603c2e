#version 330 core
// The layer's albedo (colour 1), blended over the background in colour 1's other bank.
uniform sampler2D colortex1;
in vec2 texcoord;
void main() {
/* DRAWBUFFERS:1 */
	gl_FragData[0] = texture(colortex1, texcoord);
}
