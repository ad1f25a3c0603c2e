// Storage the indirect guest terrain vertex stage reads: the retained chunk vertices as words and
// one TerrainDraw per chunk draw, written by GuestTerrainBatch (40 bytes each: the five GL
// draw-elements words, the first vertex word, the chunk offset from the render origin, and the
// vertex stride in words, whose sign bit marks region-relative vertices).
struct TerrainDraw {
    uint indexCount;
    uint instanceCount;
    uint firstIndex;
    uint baseVertex;
    uint baseInstance;
    uint wordOffset;
    float x;
    float y;
    float z;
    uint strideWords;
};

layout(std430, binding = 1) readonly buffer _FlwTerrainVertices {
    uint _flw_terrainVertices[];
};

layout(std430, binding = 4) readonly buffer _FlwTerrainDraws {
    TerrainDraw _flw_terrainDraws[];
};

uniform uint _flw_baseDraw;

#define _flw_drawId gl_DrawIDARB
