package dev.engine_room.flywheel.backend.engine.terrain;

import dev.engine_room.flywheel.backend.engine.SodiumTerrainOitReplay;

import java.util.Collection;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.jspecify.annotations.Nullable;

/**
 * Draws Sodium's terrain through Flywheel in place of Sodium's own draws; made by
 * {@link TerrainDispatchers#create()}.
 */
public interface TerrainDispatcher {
	/**
	 * Draws the opaque (solid and cutout) terrain in view; true when drawn, so Sodium skips it.
	 */
	boolean drawOpaqueSolid(ChunkRenderMatrices matrices, RenderSectionManager manager, Collection<RenderRegion> regions);

	/**
	 * Draws the opaque terrain into the shadow map; true when drawn.
	 */
	boolean drawShadowTerrain(ChunkRenderMatrices matrices, RenderSectionManager manager);

	/**
	 * Captures the frame's translucent terrain from the GPU-resident section data.
	 */
	void prepareResidentTranslucent(ChunkRenderMatrices matrices, RenderSectionManager manager);

	/**
	 * Captures the frame's translucent terrain from Sodium's geometry arena.
	 */
	void captureTranslucentArena(ChunkRenderMatrices matrices, RenderSectionManager manager);

	/**
	 * The translucent terrain captured this frame for the OIT passes, or null when there is none
	 * to replay (Sodium then draws it).
	 */
	@Nullable SodiumTerrainOitReplay translucentOitReplay();

	/**
	 * Keeps the section registry in step with Sodium's regions across frames.
	 */
	void publishRegistry();

	/**
	 * This is the counterpart of publishRegistry.
	 */
	void unpublishRegistry();

	/**
	 * Forgets the frame's capture.
	 */
	void endFrame();

	void delete();
}
