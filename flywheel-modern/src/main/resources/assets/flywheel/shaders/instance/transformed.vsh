#version 450
// A mesh vertex placed by the instance's world-space pose, tinted and lit by the instance.
layout(std140) uniform Projection {
	mat4 ProjMat;
};
layout(std140) uniform DynamicTransforms {
	mat4 ModelViewMat;
	vec4 ColorModulator;
};

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 4) in vec4 Pose0;
layout(location = 5) in vec4 Pose1;
layout(location = 6) in vec4 Pose2;
layout(location = 7) in vec4 Pose3;
layout(location = 8) in vec4 InstanceColor;
layout(location = 9) in ivec2 InstanceLight;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out vec2 lightCoord;

void main() {
	gl_Position = ProjMat * ModelViewMat * mat4(Pose0, Pose1, Pose2, Pose3) * vec4(Position, 1.0);
	vertexColor = Color * InstanceColor * ColorModulator;
	texCoord0 = UV0;
	lightCoord = (vec2(InstanceLight) + 8.0) / 256.0;
}
