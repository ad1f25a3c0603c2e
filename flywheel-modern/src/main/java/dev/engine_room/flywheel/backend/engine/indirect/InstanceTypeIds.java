package dev.engine_room.flywheel.backend.engine.indirect;

import dev.engine_room.flywheel.api.instance.InstanceType;

import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

/**
 * Small numbers for instance types, in order of first use; the generation counts the types
 * numbered so far, so programs built for fewer types know to rebuild.
 */
public final class InstanceTypeIds {
	private static final Reference2IntMap<InstanceType<?>> IDS = new Reference2IntOpenHashMap<>();

	private InstanceTypeIds() {
	}

	public static synchronized int id(InstanceType<?> type) {
		// The size is read before the insert, so ids start at 0 and stay dense. Nothing is
		// removed, so the generation only grows.
		return IDS.computeIfAbsent(type, t -> IDS.size());
	}

	public static synchronized int generation() {
		return IDS.size();
	}
}
