package dev.engine_room.flywheel.backend.engine;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;
import dev.engine_room.flywheel.backend.engine.indirect.VkMlabBuffers;
import dev.engine_room.flywheel.backend.engine.indirect.VkNativeOitPass;

import org.jspecify.annotations.Nullable;

/**
 * Replay hooks for the per-fragment (native and Vulkan MLA) OIT path.
 */
public interface NativeOitReplay {
	/** Sets the captured Sodium terrain-translucent replay, or {@code null} when absent. */
	void setTerrain(@Nullable SodiumTerrainOitReplay terrain);

	/** Prepares state ahead of the wavelet replay. */
	void prepareWavelet(OitFrame frame);

	/** Prepares state ahead of the insert replay; unless fused, it replays the depth bounds first. */
	void prepareInsert(OitFramebuffer framebuffer, OitFrame frame, boolean fused);

	/** Replays the wavelet fold; emission replays the additive category (with EVALUATE). */
	void replayWavelet(RenderPassDescriptor descriptor, OitMode mode, boolean emission,
			OitFramebuffer framebuffer, OitFrame frame);

	/** Replays the insert fold. */
	void replayInsert(RenderPassDescriptor descriptor, OitInsertMode mode, @Nullable VkMlabBuffers vkBuffers,
			OitFrame frame);

	/** Render-pass targets for the Vulkan category pass, for an insert or a wavelet pass. */
	VkNativeOitPass.Targets vulkanTargets(OitFramebuffer framebuffer, boolean insert);

	/** Backend factory for {@link VkNativeOitPass}. */
	VkNativeOitPass.BackendFactory vulkanBackendFactory();

	/** Records one category onto the open Vulkan pass. */
	void replayVulkanCategory(VkNativeOitPass pass, @Nullable OitInsertMode mode, @Nullable VkMlabBuffers vkBuffers,
			OitFramebuffer framebuffer, OitFrame frame);

	/**
	 * Whether an additive category is present to replay.
	 */
	boolean hasAdditive();

	/**
	 * Whether this implementation can replay the insert fold; callers check it before taking the
	 * insert path.
	 */
	boolean supportsInsert();
}
