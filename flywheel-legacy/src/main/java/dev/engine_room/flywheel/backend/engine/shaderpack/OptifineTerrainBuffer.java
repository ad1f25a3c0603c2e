package dev.engine_room.flywheel.backend.engine.shaderpack;

/** Exposes the terrain buffer slice this OptiFine buffer was sourced from. */
public interface OptifineTerrainBuffer {
    /**
     * Returns the source slice for this buffer.
     */
    TerrainBuffer.Slice flywheel$sourceSlice();
}
