package dev.engine_room.flywheel.iris.experimental;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.engine.terrain.GuestTerrainGate;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.vk.VkCaps;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.impl.compat.CompatMod;
import dev.engine_room.flywheel.iris.engine.ExperimentalEngine;
import dev.engine_room.flywheel.lib.backend.SimpleBackend;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.shadows.ShadowRenderingState;

/**
 * The experimental Iris pack backends. Each is only supported while Iris is
 * loaded, Flywheel's program sources are available and a shader pack is in use.
 */
public final class ExperimentalBackends {
	/**
	 * Priority 490 puts this below INDIRECT, which is chosen first when both are supported.
	 */
	public static final Backend INSTANCING = SimpleBackend.builder()
			.engineFactory(level -> new ExperimentalEngine(level, false))
			.priority(490)
			// Needs GLSL 430 and either OpenGL 4.6 or ARB_shader_draw_parameters.
			.supported(() -> available()
					&& !VkContext.isVulkanHost()
					&& GlCompat.SUPPORTS_INSTANCING
					&& GlCompat.MAX_GLSL_VERSION.version >= 430
					&& (GlCompat.CAPABILITIES.OpenGL46 || GlCompat.CAPABILITIES.GL_ARB_shader_draw_parameters))
			.register(ResourceUtil.rl("iris_instancing"));

	/**
	 * Restricted to OpenGL hosts; on Vulkan hosts the VULKAN backend covers the same engine.
	 */
	public static final Backend INDIRECT = SimpleBackend.builder()
			.engineFactory(level -> new ExperimentalEngine(level, true))
			.gpuDriven(GuestTerrainGate::enabled)
			.priority(890)
			.supported(() -> available() && !VkContext.isVulkanHost() && GlCompat.SUPPORTS_INDIRECT)
			.register(ResourceUtil.rl("iris_indirect"));

	/**
	 * The Vulkan indirect path. It requires {@link VkCaps#GPU_INSTANCE_CULL};
	 * without it this backend is not supported.
	 */
	public static final Backend VULKAN = SimpleBackend.builder()
			.engineFactory(level -> new ExperimentalEngine(level, true))
			.gpuDriven(GuestTerrainGate::enabled)
			.priority(1890)
			.supported(() -> available() && VkContext.isVulkanHost() && VkCaps.GPU_INSTANCE_CULL)
			.register(ResourceUtil.rl("iris_vk_indirect"));

	// Wires Iris's shadow-pass state and shadow resolution into the terrain gate.
	static {
		// Both are passed as suppliers, so the gate reads the current state each time it is asked
		// rather than at class load.
		GuestTerrainGate.setShadowPass(ShadowRenderingState::areShadowsCurrentlyBeingRendered);
		GuestTerrainGate.setShadowResolution(() -> ShadowRenderer.RESOLUTION);
	}

	private ExperimentalBackends() {
	}

	private static boolean available() {
		// The Iris load check is made first, so no Iris state is queried when Iris is absent.
		return CompatMod.IRIS.isLoaded && FlwPrograms.SOURCES != null && Iris.isPackInUseQuick();
	}
}
