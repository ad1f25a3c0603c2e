package dev.engine_room.flywheel.backend.engine.indirect;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.engine.SodiumTerrainOitReplay;

import org.jspecify.annotations.Nullable;
import org.lwjgl.vulkan.VkCommandBuffer;

/**
 * Terrain that on Vulkan records straight into the command buffer of the open native OIT pass
 * (or its subpass), both for the wavelet passes and the insert modes.
 */
public interface VkFoldedOitReplay extends SodiumTerrainOitReplay {
	/**
	 * Draws the terrain into the insert pass of the mode, through its storage buffers when it has
	 * them.
	 */
	void replayMlab(VkCommandBuffer commandBuffer, OitInsertMode mode, @Nullable VkMlabBuffers storage, GpuTextureView lightmap, GpuSampler lightmapSampler);

	/**
	 * The wavelet counterpart of replay. It records the terrain for the mode directly into the
	 * given command buffer, with the same lightmap, noise and sampler inputs.
	 */
	void replayFolded(VkCommandBuffer commandBuffer, OitMode mode, OitFramebuffer framebuffer, GpuTextureView lightmap, GpuTextureView noise, GpuSampler lightmapSampler, GpuSampler oitSampler, GpuSampler noiseSampler);
}
