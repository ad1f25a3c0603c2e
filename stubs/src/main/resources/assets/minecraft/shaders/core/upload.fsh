#version 450
// Writes texels given as packed RGBA8 (R in the low byte): texel i of the texture is Texels[i - Info.y] for i in [Info.y, Info.y + Info.z); Info.x is the width.
layout(std140) uniform Upload {
	ivec4 Info;
	uvec4 Texels[1020];
};

layout(location = 0) out vec4 fragColor;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	int i = pixel.y * Info.x + pixel.x - Info.y;
	if (i < 0 || i >= Info.z) {
		discard;
	}
	fragColor = unpackUnorm4x8(Texels[i >> 2][i & 3]);
}
