#version 450
// Instance producers: mesh vertices placed by each instance's pose; the view matrix is pushed per draw.
layout(std140) uniform Projection {
	mat4 ProjMat;
};
layout(push_constant) uniform FlwView {
	mat4 ViewMat;
};

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in ivec2 UV2;
layout(location = 4) in mat4 Pose;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out vec2 lightCoord;

void main() {
	gl_Position = ProjMat * ViewMat * Pose * vec4(Position, 1.0);
	vertexColor = Color;
	texCoord0 = UV0;
	vec2 light = clamp(vec2(UV2) / 16.0, 0.0, 15.0);
#if _FLW_LIGHT_SMOOTHNESS == 0 // LightSmoothness.FLAT
	light = floor(light);
#endif
	lightCoord = (light + 0.5) / 16.0;
}
