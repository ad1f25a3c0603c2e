#version 450
// Fills the colour attachment and, if the pass has one, the depth attachment.
layout(std140) uniform Clear {
	vec4 ClearColor;
	vec4 ClearDepth;
};

layout(location = 0) out vec4 fragColor;

void main() {
	fragColor = ClearColor;
	gl_FragDepth = ClearDepth.x;
}
