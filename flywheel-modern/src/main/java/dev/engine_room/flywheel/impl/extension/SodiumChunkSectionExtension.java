/*
 * Declares three hooks that each take the visualization manager: opaque preparation, shadow
 * preparation and translucent rendering, which also receives a light sampler.
 */
package dev.engine_room.flywheel.impl.extension;

import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

public interface SodiumChunkSectionExtension {
	void flywheel$prepareOpaque(VisualizationManagerImpl manager);

	void flywheel$prepareShadow(VisualizationManagerImpl manager);

	void flywheel$renderTranslucent(VisualizationManagerImpl manager, GpuSampler lightSampler);
}
