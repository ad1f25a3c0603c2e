#version 450
// One triangle over the whole target (draw 3 vertices, no vertex buffer); texCoord runs 0..1 across it.
layout(location = 0) out vec2 texCoord;

void main() {
#ifdef VULKAN
	int id = gl_VertexIndex;
#else
	int id = gl_VertexID;
#endif
	vec2 uv = vec2((id << 1) & 2, id & 2);
	texCoord = uv;
	gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
}
