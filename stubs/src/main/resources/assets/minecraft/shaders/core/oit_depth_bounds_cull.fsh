#version 450
// Keeps the bounds of pixels with translucent fragments, widened to a usable range; empty pixels keep the copy made before.
uniform sampler2D DepthBoundsSampler;

layout(location = 0) out vec4 fragColor;

void main() {
	vec2 bounds = texelFetch(DepthBoundsSampler, ivec2(gl_FragCoord.xy), 0).xy;
	float far = -bounds.x;
	if (bounds.y < far) {
		discard;
	}
	fragColor = vec4(-far, max(bounds.y, far + 1e-5), 0.0, 0.0);
}
