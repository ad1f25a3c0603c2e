package dev.engine_room.flywheel.backend.engine.terrain;

/**
 * The OpenGL terrain dispatcher a {@link TerrainTranslucentMeshDrawStrategy} draws through.
 */
public interface TerrainDrawDispatcher extends TerrainDispatcher {
}
