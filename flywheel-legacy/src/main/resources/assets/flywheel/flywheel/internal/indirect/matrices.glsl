// Model and normal matrix of one embedded environment, 128 bytes: the pose, then the normal
// matrix in the upper 3x3 of a mat4.
struct _FlwMatrices {
    mat4 pose;
    mat4 normal;
};

void _flw_unpackMatrices(_FlwMatrices matrices, out mat4 pose, out mat3 normal) {
    pose = matrices.pose;
    normal = mat3(matrices.normal);
}
