package dev.engine_room.flywheel.api.backend;

import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.backend.engine.NativeOitReplay;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.core.Vec3i;

import org.jspecify.annotations.Nullable;

/**
 * The per-level renderer a {@link Backend} makes. The visualization manager of the level hands
 * each stage of the level render on to it; the terrain stages are declined by default, which
 * leaves those draws to Sodium.
 */
public interface Engine {
	/**
	 * Draws the opaque instances, after the level's solid stage, outside any open render pass.
	 */
	void render(RenderContext context);

	/**
	 * Draws the breaking overlay of each block being broken over the instances drawn for it.
	 */
	void renderCrumbling(RenderContext context, List<CrumblingBlock> blocks);

	/**
	 * The instancers visuals make their instances with; null when the engine offers none (then
	 * the level keeps no visuals).
	 */
	default @Nullable InstancerProvider instancerProvider() {
		// Null by default. An engine that draws instances has to override this, or its level keeps
		// no visuals.
		return null;
	}

	/**
	 * Takes over the game's Improved Transparency: replays the level's translucent stages through
	 * the replay's callbacks together with the engine's own translucent instances, and composites
	 * the result onto the main target. False when the engine cannot, which the caller refuses.
	 */
	default boolean renderNativeTranslucentOit(NativeOitReplay replay) {
		// Declined by default, so only an engine that overrides this takes over the game's
		// translucent stages.
		return false;
	}

	/**
	 * Whether this engine draws through a shader pack's programs (as an Iris guest) instead of its
	 * own; such engines leave translucency to the pack.
	 */
	default boolean isShaderPackGuest() {
		// By default an engine draws with its own programs and keeps translucency.
		return false;
	}

	/**
	 * Draws Sodium's opaque terrain in view; true when it did, so Sodium skips its own draw.
	 */
	default boolean renderOpaqueSolidTerrain(ChunkRenderMatrices matrices, RenderSectionManager sections) {
		// False by default, which leaves opaque terrain to Sodium.
		return false;
	}

	/**
	 * Draws Sodium's terrain into the shadow map; true when it did, so Sodium skips its own draw.
	 */
	default boolean renderShadowTerrain(ChunkRenderMatrices matrices, RenderSectionManager sections) {
		// False by default, which leaves shadow terrain to Sodium.
		return false;
	}

	/**
	 * Draws Sodium's translucent terrain order-independently, the camera at x, y, z; true when it
	 * did, so Sodium skips its own draw.
	 */
	default boolean renderTranslucentOitSodium(SodiumWorldRenderer renderer, ChunkRenderMatrices matrices, double x, double y, double z, GpuSampler lightmapSampler) {
		// False by default, which leaves translucent terrain to Sodium.
		return false;
	}

	/**
	 * Frees everything the engine holds; it is not used afterwards.
	 */
	void delete();

	/**
	 * A block being broken: its position, its breaking progress (the crumbling texture stage, 0-9)
	 * and the instances drawn for it.
	 */
	record CrumblingBlock(Vec3i pos, int progress, List<Instance> instances) {
	}
}
