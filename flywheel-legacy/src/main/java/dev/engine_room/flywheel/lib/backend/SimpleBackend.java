package dev.engine_room.flywheel.lib.backend;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.api.backend.Engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

/**
 * A {@link Backend} made of an engine factory, a priority and a support check. Backends built with
 * {@link #builder()} are registered under an id; the backend manager chooses among
 * {@link #all()}.
 */
public final class SimpleBackend implements Backend {
	/**
	 * LinkedHashMap keeps registration order for all(). Writes lock on this map; reads through the
	 * view do not.
	 */
	private static final Map<ResourceLocation, Backend> REGISTRY = new LinkedHashMap<>();
	/**
	 * Read-only view that shows later registrations.
	 */
	private static final Map<ResourceLocation, Backend> REGISTRY_VIEW = Collections.unmodifiableMap(REGISTRY);

	private final ResourceLocation id;
	private final Function<World, Engine> engineFactory;
	private final int priority;
	private final BooleanSupplier supported;

	private SimpleBackend(ResourceLocation id, Function<World, Engine> engineFactory, int priority, BooleanSupplier supported) {
		this.id = id;
		this.engineFactory = engineFactory;
		this.priority = priority;
		this.supported = supported;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Every registered backend by id, in registration order. Not safe to iterate while another
	 * thread registers.
	 */
	public static Map<ResourceLocation, Backend> all() {
		return REGISTRY_VIEW;
	}

	@Override
	public Engine createEngine(World level) {
		return engineFactory.apply(level);
	}

	@Override
	public int priority() {
		return priority;
	}

	@Override
	public boolean isSupported() {
		// Asked on every call; the answer is never cached.
		return supported.getAsBoolean();
	}

	@Override
	public String toString() {
		return "SimpleBackend{" + id + "}";
	}

	public static final class Builder {
		private Function<World, Engine> engineFactory;
		private int priority = 0;
		/**
		 * Defaults: priority 0 and always supported.
		 */
		private BooleanSupplier supported = () -> true;

		private Builder() {
		}

		public Builder engineFactory(Function<World, Engine> engineFactory) {
			this.engineFactory = engineFactory;
			return this;
		}

		public Builder priority(int priority) {
			this.priority = priority;
			return this;
		}

		public Builder supported(BooleanSupplier supported) {
			this.supported = supported;
			return this;
		}

		/**
		 * Builds the backend and registers it under {@code id}; an id can be registered only once.
		 */
		public Backend register(ResourceLocation id) {
			Objects.requireNonNull(id, "id");
			// An unset factory fails here rather than when the first engine is made.
			Objects.requireNonNull(engineFactory, "engineFactory");
			var backend = new SimpleBackend(id, engineFactory, priority, supported);
			// Check and put share one lock, so two threads cannot register the same id. The
			// backend built above is dropped if this throws.
			synchronized (REGISTRY) {
				if (REGISTRY.containsKey(id)) {
					throw new IllegalArgumentException("Backend already registered: " + id);
				}
				REGISTRY.put(id, backend);
			}
			return backend;
		}
	}
}
