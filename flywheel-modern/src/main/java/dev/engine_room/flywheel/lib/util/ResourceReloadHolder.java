package dev.engine_room.flywheel.lib.util;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * One value made from the client's resources on first use and made again after they reload.
 */
public final class ResourceReloadHolder<T> {
	private static final Set<ResourceReloadHolder<?>> ALL = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final Supplier<T> factory;
	/**
	 * Volatile for the double-checked read in get. Without it, a thread could see the reference
	 * before the value is fully built.
	 */
	private volatile @Nullable T value;

	public ResourceReloadHolder(Supplier<T> factory) {
		this.factory = factory;
		ALL.add(this);
	}

	public T get() {
		T current = value;
		if (current == null) {
			synchronized (this) {
				current = value;
				if (current == null) {
					// The factory runs under the holder's lock, so only one thread builds the
					// value. A null result is not kept, so the next get builds again.
					value = current = factory.get();
				}
			}
		}
		return current;
	}

	/**
	 * Drops every holder's value once the client's resources have reloaded.
	 */
	public static void onEndClientResourceReload() {
		List<ResourceReloadHolder<?>> holders;
		synchronized (ALL) {
			holders = List.copyOf(ALL);
		}
		for (var holder : holders) {
			// This takes the same lock as get, so a reset waits for a build in progress and then
			// drops its result.
			synchronized (holder) {
				holder.value = null;
			}
		}
	}
}
