package dev.engine_room.flywheel.api.visualization;

/**
 * What a visual is created with: the engine-side context that its instances belong to.
 */
public interface VisualizationContext {
}
