// The example's cube instance for GPU culling: the model's sphere moved to the instance's position.
void flw_transformBoundingSphere(in FlwInstance instance, inout vec3 centre, inout float radius) {
    centre += vec3(uintBitsToFloat(instance.data[0]), uintBitsToFloat(instance.data[1]), uintBitsToFloat(instance.data[2]));
}
