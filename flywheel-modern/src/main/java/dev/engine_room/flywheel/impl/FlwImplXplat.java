package dev.engine_room.flywheel.impl;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.jspecify.annotations.Nullable;
import org.lwjgl.vulkan.VkCommandBuffer;

/**
 * What differs between the mod loaders (Fabric, NeoForge): mods present, events, config, and the
 * loader's own hooks into cloud, weather and translucent rendering. Each loader ships one
 * implementation, found through {@code META-INF/services}.
 */
public interface FlwImplXplat {
	/**
	 * Resolved when the interface initializes. With no implementation present, the first use fails
	 * with ExceptionInInitializerError, and every later use fails with NoClassDefFoundError.
	 */
	FlwImplXplat INSTANCE = load();

	private static FlwImplXplat load() {
		// Searches with this interface's own class loader so that the implementation shipped
		// beside it is found. If several are present, only the first is taken.
		return ServiceLoader.load(FlwImplXplat.class, FlwImplXplat.class.getClassLoader()).findFirst()
				.orElseThrow(() -> new IllegalStateException("No " + FlwImplXplat.class.getName() + " for this mod loader"));
	}

	/**
	 * CompatMod calls this once per mod while that enum initializes, so the answers are fixed for
	 * the rest of the run.
	 */
	boolean isModLoaded(String modId);

	/**
	 * Tells the loader's listeners that the level renderer reloaded, with its new level (null when
	 * it left the level).
	 */
	void dispatchReloadLevelRendererEvent(@Nullable ClientLevel level);

	/**
	 * Read at every backend choice. The Fabric config is loaded once, so the same options come
	 * back each time.
	 */
	FlwConfig getConfig();

	/**
	 * Whether the game draws the clouds itself, with no loader hook replacing them.
	 */
	boolean vanillaOwnsClouds();

	/**
	 * Whether the game draws rain and snow itself, with no loader hook replacing them.
	 */
	boolean vanillaOwnsWeather();

	/**
	 * Draws the loader's replacement weather into the OIT stage's pass; false when there is none,
	 * so the game's weather draws.
	 */
	boolean renderCustomWeatherOit(LevelRenderState levelRenderState, OitStage stage, RenderPass renderPass);

	/**
	 * Draws the loader's replacement clouds at the OIT stage; false when there are none, so the
	 * game's clouds draw.
	 */
	boolean renderCustomCloudsOit(LevelRenderState levelRenderState, CloudStatus cloudStatus, OitStage stage,
			GpuTextureView mainDepthTextureView, OitRenderPassProvider.Parameters parameters);

	/**
	 * Lets the loader's listeners draw into an OIT stage that native OIT replays.
	 */
	void dispatchNativeOitStage(LevelRenderer renderer, LevelRenderState levelRenderState,
			List<SectionRenderDispatcher.RenderSection> translucentTerrain, OitStage stage, RenderPass stagePass);

	/**
	 * Fires the loader's after-translucent event once native OIT has composited, since the game's
	 * translucent path that fires it was skipped.
	 */
	void dispatchNativeOitComplete(LevelRenderer renderer);

	/**
	 * Opens a Vulkan render pass over a command buffer the engine records into, for the fused
	 * native OIT pass.
	 */
	VulkanRenderPass createNativeOitVulkanPass(VkCommandBuffer commandBuffer, RenderPass.RenderArea renderArea,
			int colorAttachmentCount, int depthAttachmentCount, boolean hasStencil, Supplier<String> labelSupplier);
}
