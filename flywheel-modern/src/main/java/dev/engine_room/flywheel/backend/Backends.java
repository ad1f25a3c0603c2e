package dev.engine_room.flywheel.backend;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.IndirectPrograms;
import dev.engine_room.flywheel.backend.compile.InstancingPrograms;
import dev.engine_room.flywheel.backend.engine.EngineImpl;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.lib.backend.SimpleBackend;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import net.minecraft.resources.Identifier;

/**
 * The built-in backends: instancing and indirect on OpenGL, indirect on Vulkan, each below its
 * Iris counterpart. The mesh-shader backends are not registered (no device here has mesh
 * shaders); their ids remain for the code that recognises them.
 */
public final class Backends {
	/**
	 * Wavelet OIT only: insert modes need the indirect backends.
	 */
	public static final Backend INSTANCING = SimpleBackend.builder()
			.engineFactory(level -> new EngineImpl(InstancingPrograms.get(), false))
			.priority(400)
			.supported(() -> FlwPrograms.SOURCES != null && !VkContext.isVulkanHost() && GlCompat.SUPPORTS_INSTANCING)
			.register(ResourceUtil.rl("instancing"));

	/**
	 * Shares IndirectPrograms with the Vulkan backend. Its priority of 800 is above instancing's
	 * 400. It is refused on a Vulkan host, like instancing, and every backend needs shader sources
	 * loaded.
	 */
	public static final Backend INDIRECT = SimpleBackend.builder()
			.engineFactory(level -> new EngineImpl(IndirectPrograms.get(), true))
			.priority(800)
			.supported(() -> FlwPrograms.SOURCES != null && !VkContext.isVulkanHost() && GlCompat.SUPPORTS_INDIRECT)
			.register(ResourceUtil.rl("indirect"));

	/**
	 * The only backend supported on a Vulkan host, so it needs no GlCompat check. At 1800 it has
	 * the highest priority here.
	 */
	public static final Backend VK_INDIRECT = SimpleBackend.builder()
			.engineFactory(level -> new EngineImpl(IndirectPrograms.get(), true))
			.priority(1800)
			.supported(() -> FlwPrograms.SOURCES != null && VkContext.isVulkanHost())
			.register(ResourceUtil.rl("vk_indirect"));

	/**
	 * Ids only; no backend is registered under them.
	 */
	public static final Identifier VK_MESH_SHADER_ID = ResourceUtil.rl("vk_mesh_shader");
	public static final Identifier GL_MESH_SHADER_ID = ResourceUtil.rl("gl_mesh_shader");

	private Backends() {
	}
}
