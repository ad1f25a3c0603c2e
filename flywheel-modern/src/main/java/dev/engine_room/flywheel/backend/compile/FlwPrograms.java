/*
 * Rebuilds shader state on a resource reload. It first clears compiled pipelines, recovery and
 * availability state, models, renderer caches and sprites. It then loads fresh shader sources into
 * the shared SOURCES field and reloads either the Vulkan programs or both GL program sets. Noise
 * textures are reloaded last.
 */
package dev.engine_room.flywheel.backend.compile;

import dev.engine_room.flywheel.backend.BackendRecovery;
import dev.engine_room.flywheel.backend.NoiseTextures;
import dev.engine_room.flywheel.backend.glsl.ShaderSources;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.backend.vk.VkPipelineCaches;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.util.AnimatedSprites;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;
import dev.engine_room.flywheel.lib.util.ResourceReloadHolder;

import net.minecraft.server.packs.resources.ResourceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlwPrograms {
	public static final Logger LOGGER = LogManager.getLogger("flywheel/backend/shaders");

	/**
	 * Read by other compile code, for example NativeOitProducers.assembleFragment, which fetches
	 * its includes from here.
	 */
	public static ShaderSources SOURCES;

	private FlwPrograms() {
	}

	public static void reload(ResourceManager manager) {
		RenderPipelineCompiler.reset();
		BackendRecovery.beginReload();
		ProgramAvailability.beginReload();
		Models.invalidate();
		RendererReloadCache.onReloadLevelRenderer();
		AnimatedSprites.clear();
		ResourceReloadHolder.onEndClientResourceReload();

		var sources = new ShaderSources(manager);
		// Set before any backend reloads, so code that reads this field during the reload sees the
		// new sources.
		SOURCES = sources;
		if (VkContext.isVulkanHost()) {
			VkPipelineCaches.initialize();
			VkPrograms.reload(sources);
		} else {
			// Both GL instances are dropped before either is reloaded, so no old program set
			// outlives the reset above.
			InstancingPrograms.setInstance(null);
			IndirectPrograms.setInstance(null);
			InstancingPrograms.reload();
			IndirectPrograms.reload(sources);
		}
		NoiseTextures.reload(manager);
	}
}
