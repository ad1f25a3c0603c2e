package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

/**
 * The visualization state of one level.
 */
public interface VisualizationManager {
	/**
	 * Visualization runs only in the client's own level, and only while a backend is on.
	 */
	static boolean supportsVisualization(@Nullable World level) {
		// Null returns false before the client is consulted. The level is compared by reference,
		// so only that exact level object qualifies.
		return level != null && level == Minecraft.func_71410_x().field_71441_e && BackendManagerImpl.isBackendOn();
	}

	/**
	 * The manager of the given level, or null when the level has none.
	 */
	@Nullable
	static VisualizationManager get(@Nullable World level) {
		// May return null; callers have to check.
		return VisualizationManagerImpl.get(level);
	}

	/**
	 * The block position that positions drawn by the engine are relative to.
	 */
	BlockPos renderOrigin();
}
