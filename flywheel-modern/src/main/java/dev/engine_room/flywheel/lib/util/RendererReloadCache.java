package dev.engine_room.flywheel.lib.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Values computed once per key and kept until the level renderer or the resources reload, when
 * every cache is emptied: values built against the old renderer or resources must not outlive
 * them. Safe to use from several threads.
 */
public final class RendererReloadCache<K, V> {
	/**
	 * Weak keys, so a cache that is referenced nowhere else drops out instead of being kept alive
	 * here. The synchronized wrapper is needed because WeakHashMap is not thread-safe.
	 */
	private static final Set<RendererReloadCache<?, ?>> ALL = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final Function<K, V> factory;
	private final Map<K, V> values = new ConcurrentHashMap<>();

	public RendererReloadCache(Function<K, V> factory) {
		this.factory = factory;
		ALL.add(this);
	}

	/**
	 * The key's value, made by the factory on the first call after a reload.
	 */
	public V get(K key) {
		// The factory runs once per key until the next clear. A null result is not stored, so that
		// key is computed again on the next call.
		return values.computeIfAbsent(key, factory);
	}

	/**
	 * Empties every cache; the next {@link #get} of each key makes its value anew.
	 */
	public static void onReloadLevelRenderer() {
		List<RendererReloadCache<?, ?>> caches;
		synchronized (ALL) {
			// The set is copied while holding its lock, because iterating a synchronized set
			// requires that lock. The copy lets the caches be cleared without holding it.
			caches = List.copyOf(ALL);
		}
		for (var cache : caches) {
			cache.values.clear();
		}
	}
}
