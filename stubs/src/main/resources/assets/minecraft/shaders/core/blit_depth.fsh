#version 450
// Copies a depth texture into the pass's depth attachment.
uniform sampler2D InSampler;

void main() {
	gl_FragDepth = texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0).r;
}
