package dev.engine_room.flywheel.impl.compat;

import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.engine_room.flywheel.impl.extension.SodiumChunkSectionExtension;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

/**
 * Hands Sodium's terrain to the engine: with Sodium present the frame's chunk sections are
 * Sodium's, which CrankShaft's mixin makes a {@link SodiumChunkSectionExtension}.
 */
public final class SodiumCompat {
	/**
	 * Read once when the class initialises, so it stays fixed for the rest of the session.
	 */
	public static final boolean ACTIVE = CompatMod.SODIUM.isLoaded;

	/**
	 * Not meant to be created; it only holds static entry points.
	 */
	private SodiumCompat() {
	}

	/**
	 * Lets the engine draw the opaque terrain before the section group draws; Sodium then skips
	 * what the engine drew. Sections that are not Sodium's are left to the game.
	 */
	public static void renderOpaqueTerrain(VisualizationManagerImpl manager, ChunkSectionsToRender chunks) {
		// The instanceof test is also false for null, so a null chunk set does nothing here.
		if (chunks instanceof SodiumChunkSectionExtension sections) {
			sections.flywheel$prepareOpaque(manager);
		}
	}

	/**
	 * Lets the engine draw the translucent terrain before the translucent group draws; Sodium then
	 * skips it when the engine drew it.
	 */
	public static void renderTranslucentTerrain(VisualizationManagerImpl manager, ChunkSectionsToRender chunks, GpuSampler lightSampler) {
		if (chunks instanceof SodiumChunkSectionExtension sections) {
			sections.flywheel$renderTranslucent(manager, lightSampler);
		}
	}

	/**
	 * Lets the engine draw into the shadow map in the shadow pass, before Sodium's shadow terrain.
	 */
	public static void renderShadowTerrain(VisualizationManagerImpl manager, ChunkSectionsToRender chunks) {
		if (chunks instanceof SodiumChunkSectionExtension sections) {
			sections.flywheel$prepareShadow(manager);
		}
	}
}
