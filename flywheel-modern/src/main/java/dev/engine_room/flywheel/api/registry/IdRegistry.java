package dev.engine_room.flywheel.api.registry;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Values registered under unique ids, kept in registration order. A value can be registered only
 * once, so its id can be looked up from the value itself. Safe to use from several threads.
 */
public final class IdRegistry<T> {
	/**
	 * A linked map keeps registration order, which values() returns.
	 */
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	/**
	 * Identity keys: equal but distinct objects can each be registered, and a lookup needs the
	 * very object that was registered.
	 */
	private final Map<T, Identifier> ids = new IdentityHashMap<>();

	/**
	 * Registers the value under the id and returns it.
	 *
	 * @throws IllegalArgumentException when the id or the value is registered already
	 */
	public synchronized T register(Identifier id, T value) {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(value, "value");
		// Both checks run before either put, so a refused registration leaves both maps unchanged.
		if (byId.containsKey(id)) {
			throw new IllegalArgumentException("Id already registered: " + id);
		}
		if (ids.containsKey(value)) {
			throw new IllegalArgumentException("Value already registered as " + ids.get(value) + ": " + value);
		}
		byId.put(id, value);
		ids.put(value, id);
		return value;
	}

	public synchronized @Nullable T get(Identifier id) {
		return byId.get(id);
	}

	/**
	 * The id the value was registered under.
	 *
	 * @throws IllegalArgumentException when the value (or null) was never registered
	 */
	public synchronized Identifier getIdOrThrow(@Nullable T value) {
		// Null is treated as unregistered and never reaches the map.
		var id = value == null ? null : ids.get(value);
		if (id == null) {
			throw new IllegalArgumentException("Not registered: " + value);
		}
		return id;
	}

	/**
	 * Every registered value, in registration order; a copy, so registering while iterating is
	 * safe.
	 */
	public synchronized List<T> values() {
		return List.copyOf(byId.values());
	}
}
