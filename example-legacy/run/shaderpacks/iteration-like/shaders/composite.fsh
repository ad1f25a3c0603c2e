#version 120
// Lights the scene into colour 5 and clears the targets the Iteration replay reads.
/*
const int colortex9Format = RGBA16F;
const int colortex10Format = RGBA16F;
const int colortex11Format = RGBA16F;
const int colortex12Format = RG16;
*/
uniform sampler2D colortex0;
varying vec2 texcoord;
void main() {
/* RENDERTARGETS: 5,9,10,11,12,3,4,6 */
	gl_FragData[0] = texture2D(colortex0, texcoord);
	gl_FragData[1] = vec4(0.0);
	gl_FragData[2] = vec4(0.0);
	gl_FragData[3] = vec4(0.0);
	gl_FragData[4] = vec4(0.0);
	gl_FragData[5] = vec4(0.0);
	gl_FragData[6] = vec4(0.0);
	gl_FragData[7] = vec4(0.0);
}
