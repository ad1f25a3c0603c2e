/*
 * Declares one boolean validity query for native terrain buffers to implement.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

public interface NativeTerrainBuffer {
    boolean flywheel$isValid();
}
