#version 450
// Chunk section vertices, relative to the section's origin; ChunkSection holds that origin less the camera position.
layout(std140) uniform Projection {
	mat4 ProjMat;
};
layout(std140) uniform TerrainUniform {
	mat4 ModelViewMat;
};
layout(std140) uniform ChunkSection {
	vec4 SectionOffset;
};

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in vec2 UV2;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out vec2 lightCoord;

void main() {
	gl_Position = ProjMat * ModelViewMat * vec4(Position + SectionOffset.xyz, 1.0);
	vertexColor = Color;
	texCoord0 = UV0;
	lightCoord = UV2;
}
