package dev.engine_room.flywheel.backend.engine.terrain;

/**
 * The Vulkan terrain dispatcher a {@link VkTerrainTranslucentMeshDrawStrategy} records through.
 */
public interface VkTerrainDrawManager extends TerrainDispatcher {
}
