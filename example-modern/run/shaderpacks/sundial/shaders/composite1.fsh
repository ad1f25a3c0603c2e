#version 330 core
// The layer's albedo (colour 0) over what is behind it (colour 5).
uniform sampler2D colortex0;
uniform sampler2D colortex5;
in vec2 texcoord;
void main() {
	vec4 layer = texture(colortex0, texcoord);
/* DRAWBUFFERS:5 */
	gl_FragData[0] = vec4(mix(texture(colortex5, texcoord).rgb, layer.rgb, layer.a), 1.0);
}
