#version 430
// Photon Shader by Example Author
layout(local_size_x = 16, local_size_y = 16) in;
layout(rgba8) uniform image2D colorimg0;
shared vec3 shared_memory[256][9];
void main() {
	uint i = gl_LocalInvocationIndex;
	for (int c = 0; c < 9; c++) shared_memory[i][c] = vec3(float(c) / 36.0, 0.0, 0.0);
	shared_memory[i][4] += vec3(0.0, 0.5, 0.0);
	barrier();
	vec3 row[9] = shared_memory[i ^ 1u];
	vec3 sum = vec3(0.0);
	for (int c = 0; c < 9; c++) sum += row[c];
	imageStore(colorimg0, ivec2(gl_GlobalInvocationID.xy), vec4(sum, 1.0));
}
