#version 330 core
in vec3 vaPosition;
in vec4 vaColor;
in vec2 vaUV0;
uniform mat4 modelViewMatrix;
uniform mat4 projectionMatrix;
uniform vec3 chunkOffset;
out vec4 color;
out vec2 texcoord;
void main() {
	gl_Position = projectionMatrix * modelViewMatrix * vec4(vaPosition + chunkOffset, 1.0);
	color = vaColor;
	texcoord = vaUV0;
}
