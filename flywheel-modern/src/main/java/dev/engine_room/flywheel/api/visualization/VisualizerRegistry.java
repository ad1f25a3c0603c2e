package dev.engine_room.flywheel.api.visualization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/**
 * The visualizers of entity and block entity types (by type name). Objects of a type with a
 * visualizer are drawn as instances.
 */
public final class VisualizerRegistry {
	/**
	 * Keyed by type name. Concurrent maps let registration and lookup run on different threads.
	 */
	private static final Map<String, Visualizer<ClientLevel.Entity>> ENTITIES = new ConcurrentHashMap<>();
	private static final Map<String, Visualizer<ClientLevel.BlockEntity>> BLOCK_ENTITIES = new ConcurrentHashMap<>();

	private VisualizerRegistry() {
	}

	/**
	 * Replaces any visualizer set for the type before. The last call wins.
	 */
	public static void setEntityVisualizer(String type, Visualizer<ClientLevel.Entity> visualizer) {
		ENTITIES.put(type, visualizer);
	}

	public static void setBlockEntityVisualizer(String type, Visualizer<ClientLevel.BlockEntity> visualizer) {
		BLOCK_ENTITIES.put(type, visualizer);
	}

	/**
	 * Null when the type has no visualizer.
	 */
	public static @Nullable Visualizer<ClientLevel.Entity> entityVisualizer(String type) {
		return ENTITIES.get(type);
	}

	public static @Nullable Visualizer<ClientLevel.BlockEntity> blockEntityVisualizer(String type) {
		return BLOCK_ENTITIES.get(type);
	}
}
