package dev.engine_room.flywheel.lib.util;

import dev.engine_room.flywheel.api.instance.InstanceType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The instance types whose pipelines are built ahead of the first frame, so drawing them never
 * waits for a compile.
 */
public final class ShaderWarmupRegistry {
	/**
	 * Copy-on-write, so reads need no lock; each registration copies the list, which suits a list
	 * that is rarely changed.
	 */
	private static final CopyOnWriteArrayList<InstanceType<?>> TYPES = new CopyOnWriteArrayList<>();

	private ShaderWarmupRegistry() {
	}

	public static void register(InstanceType<?> type) {
		// Registering a type that is already present, by equals, does nothing, so each type is
		// warmed once.
		TYPES.addIfAbsent(type);
	}

	/**
	 * The registered types, in registration order.
	 */
	public static List<InstanceType<?>> types() {
		return List.copyOf(TYPES);
	}
}
