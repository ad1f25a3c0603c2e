#version 430
// Empties the layer lists for the next frame.
layout(local_size_x = 16, local_size_y = 16) in;
layout(std430, binding = 2) buffer LayerControl { uint demand, fallback, count, pad; };
layout(r32ui) uniform uimage2D flw_layerNode;
void main() {
	if (gl_GlobalInvocationID.xy == uvec2(0u)) { demand = 0u; fallback = 0u; count = 0u; }
	imageStore(flw_layerNode, ivec2(gl_GlobalInvocationID.xy), uvec4(0u));
}
