#version 120
// Lights the scene into colour 5, keeps the weather in colour 4 and clears the light targets.
/*
const int colortex1Format = RGBA16_SNORM;
const int colortex2Format = RGBA16;
const int colortex4Format = RGBA16F;
const int colortex5Format = RGBA16F;
const int colortex9Format = RGBA16F;
const int colortex10Format = RGBA16F;
*/
uniform sampler2D colortex0;
varying vec2 texcoord;
void main() {
/* RENDERTARGETS: 5,4,9,10 */
	gl_FragData[0] = texture2D(colortex0, texcoord);
	gl_FragData[1] = vec4(0.0);
	gl_FragData[2] = vec4(0.0);
	gl_FragData[3] = vec4(0.0);
}
