// The example's cube instance (data: x, y, z as float bits, then the colour as RGBA bytes):
// moves the mesh vertex to the instance's position and tints it.
void flw_instanceVertex(in FlwInstance instance) {
    vec3 position = vec3(uintBitsToFloat(instance.data[0]), uintBitsToFloat(instance.data[1]), uintBitsToFloat(instance.data[2]));
    flw_vertexPos.xyz += position;
    flw_vertexColor *= unpackUnorm4x8(instance.data[3]);
}
