// One indirect draw, 40 bytes: the five words of a GL DrawElementsIndirectCommand, then the
// model whose visible instances it draws, the embedded matrix slot, two material words and, last
// (byte 36), the id of the draw's instance type.
struct MeshDrawCommand {
    uint indexCount;
    uint instanceCount;
    uint firstIndex;
    uint vertexOffset;
    uint baseInstance;

    uint modelIndex;
    uint matrixIndex;
    uint packedFogAndCutout;
    uint packedMaterialProperties;
    uint instanceType;
};
