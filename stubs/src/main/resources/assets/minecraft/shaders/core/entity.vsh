#version 450
// Feature vertices (entities, block entities, clouds, weather, border) in a per-draw model-view space.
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
layout(location = 3) in vec2 UV2;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out vec2 lightCoord;

void main() {
	gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
	vertexColor = Color * ColorModulator;
	texCoord0 = UV0;
	lightCoord = UV2;
}
