package dev.engine_room.flywheel.backend.engine.indirect;

import java.util.ArrayList;
import java.util.List;

import dev.engine_room.flywheel.api.instance.InstanceType;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

/**
 * Small dense ids for the instance types the indirect backend has seen. An id is the type's index
 * in the current {@link Snapshot}; ids never change once given, and each new type makes a new
 * snapshot, so a snapshot list can be compared by reference to detect new types.
 */
public final class InstanceTypeIds {
	private static final Reference2IntOpenHashMap<InstanceType<?>> IDS = new Reference2IntOpenHashMap<>();
	private static Snapshot snapshot = new Snapshot(List.of());

	static {
		// -1 marks an unregistered type, since ids start at 0.
		IDS.defaultReturnValue(-1);
	}

	private InstanceTypeIds() {
	}

	/**
	 * The type's id, registering it first if it is new.
	 */
	public static synchronized int id(InstanceType<?> type) {
		int id = IDS.getInt(type);
		if (id < 0) {
			// The first type gets id 0, the next 1, and so on, matching each type's index in the
			// new snapshot.
			id = IDS.size();
			IDS.put(type, id);
			var types = new ArrayList<>(snapshot.types());
			types.add(type);
			// This is a new immutable list each time, so a snapshot already handed out never
			// changes.
			snapshot = new Snapshot(List.copyOf(types));
		}
		return id;
	}

	/**
	 * How many types have an id.
	 */
	public static synchronized int count() {
		return IDS.size();
	}

	/**
	 * The registered types in id order; the same list instance until a new type is registered.
	 */
	public static synchronized Snapshot snapshot() {
		return snapshot;
	}

	public record Snapshot(List<InstanceType<?>> types) {
	}
}
