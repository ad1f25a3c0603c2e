package dev.engine_room.flywheel.lib.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Models built from the client's resources (block states, baked parts), each built once per key
 * and shared by every visual that asks for it until the resources reload.
 */
public final class Models {
	private static final Map<Object, Object> MODELS = new ConcurrentHashMap<>();

	private Models() {
	}

	/**
	 * The key's model, built by the factory on the first call since the last reload. Keys compare
	 * by value, and one key always stands for the same kind of model.
	 */
	@SuppressWarnings("unchecked")
	public static <K, M> M get(K key, Function<? super K, ? extends M> factory) {
		// The factory runs at most once per key while the entry stays. It must not call get
		// itself, because ConcurrentHashMap rejects recursive updates. The cast is unchecked, so
		// reusing a key for another model type fails with ClassCastException at the caller.
		return (M) MODELS.computeIfAbsent(key, k -> factory.apply((K) k));
	}

	/**
	 * Drops every model; called when the resources they were built from reload.
	 */
	public static void invalidate() {
		// Callers already holding a model keep it; only the next get builds a new one.
		MODELS.clear();
	}
}
