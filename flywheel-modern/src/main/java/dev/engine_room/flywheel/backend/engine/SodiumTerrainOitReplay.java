package dev.engine_room.flywheel.backend.engine;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;

/**
 * Sodium's translucent terrain captured in a frame, replayed by the engine into each OIT pass in
 * place of Sodium's own translucent draws.
 */
public interface SodiumTerrainOitReplay {
	/**
	 * Culls the captured sections against the terrain depth (width by height) before the first
	 * replay; insert when the insert passes follow instead of the wavelet ones.
	 */
	void prepareCull(GpuTextureView depth, int width, int height, boolean insert);

	/**
	 * Draws the terrain into the wavelet pass of the mode.
	 */
	void replay(RenderPass pass, OitMode mode, OitFramebuffer framebuffer, GpuTextureView lightmap, GpuTextureView noise, GpuSampler lightmapSampler, GpuSampler oitSampler, GpuSampler noiseSampler);

	/**
	 * Whether {@link #replayInsert} can draw this terrain; without it the insert modes are not
	 * taken.
	 */
	default boolean supportsInsert() {
		// Stays false unless overridden, so an implementation must override both this and
		// replayInsert for the insert modes to be taken.
		return false;
	}

	/**
	 * Draws the terrain into the insert pass of the mode.
	 */
	default void replayInsert(RenderPass pass, OitInsertMode mode, GpuTextureView lightmap, GpuSampler lightmapSampler) {
		// Reached only if a caller ignores supportsInsert.
		throw new UnsupportedOperationException(getClass().getName() + " replays no insert OIT");
	}

	/**
	 * Draws the terrain with a shader pack's program: pass 0-2 a wavelet pass, 3 the captured
	 * translucent draw; producer is the pipeline it stands in for.
	 */
	void replayGuest(RenderPipeline producer, int pass, GpuTextureView lightmap, GpuSampler lightmapSampler);
}
