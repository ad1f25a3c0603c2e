#version 120
uniform sampler2D colortex0;
uniform sampler2D colortex7;
varying vec2 texcoord;
void main() {
/* DRAWBUFFERS:07 */
	vec4 scene = texture2D(colortex0, texcoord);
	gl_FragData[0] = scene;
	gl_FragData[1] = scene * 0.5 + texture2D(colortex7, texcoord) * 0.5;
}
