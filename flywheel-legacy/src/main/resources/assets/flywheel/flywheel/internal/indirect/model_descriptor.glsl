// Per-model culling state, 32 bytes: how many instances passed the cull this frame (reset to 0
// before the cull), where the model's visible-instance list starts (relative to the group's
// first index word), the embedded matrix slot (0xFFFFFFFF when not embedded), and the model's
// bounding sphere (xyz centre, w radius) in mesh space.
struct _FlwModelDescriptor {
    uint instanceCount;
    uint baseInstance;
    uint matrixIndex;
    uint _padding;
    vec4 boundingSphere;
};
