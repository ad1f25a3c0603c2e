#version 450
uniform sampler2D Sampler0;
uniform sampler2D Sampler2;

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) in vec2 lightCoord;

layout(location = 0) out vec4 fragColor;

void main() {
	vec4 color = texture(Sampler0, texCoord0) * vertexColor * texture(Sampler2, lightCoord);
	fragColor = vec4(color.rgb, 1.0);
}
