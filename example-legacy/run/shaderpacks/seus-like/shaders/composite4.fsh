#version 120
uniform sampler2D colortex0;
uniform sampler2D colortex1;
uniform sampler2D colortex2;
varying vec2 texcoord;
void main() {
/* DRAWBUFFERS:1 */
	vec4 material = texture2D(colortex1, texcoord);
	vec4 scene = texture2D(colortex0, texcoord);
	gl_FragData[0] = mix(scene, material, texture2D(colortex2, texcoord).a * 0.5);
}
