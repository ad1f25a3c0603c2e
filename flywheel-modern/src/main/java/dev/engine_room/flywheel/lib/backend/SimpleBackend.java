package dev.engine_room.flywheel.lib.backend;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.api.backend.Engine;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;

/**
 * A {@link Backend} made of an engine factory, a priority and support and GPU-driven checks, built
 * with {@link #builder()} and registered in {@link Backend#REGISTRY}.
 */
public final class SimpleBackend implements Backend {
	private final Identifier id;
	private final Function<ClientLevel, Engine> engineFactory;
	private final int priority;
	private final BooleanSupplier supported;
	/**
	 * Both suppliers are evaluated on every call, never cached, so the answers may change between
	 * calls.
	 */
	private final BooleanSupplier gpuDriven;

	/**
	 * Copies the builder's fields, so later builder calls don't change this backend.
	 */
	private SimpleBackend(Identifier id, Builder builder) {
		this.id = id;
		this.engineFactory = builder.engineFactory;
		this.priority = builder.priority;
		this.supported = builder.supported;
		this.gpuDriven = builder.gpuDriven;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Engine createEngine(ClientLevel level) {
		return engineFactory.apply(level);
	}

	@Override
	public int priority() {
		return priority;
	}

	@Override
	public boolean isSupported() {
		return supported.getAsBoolean();
	}

	@Override
	public boolean gpuDriven() {
		return gpuDriven.getAsBoolean();
	}

	@Override
	public String toString() {
		// The registry id, so logs show which backend is meant.
		return id.toString();
	}

	/**
	 * Defaults: priority 0, always supported, never GPU-driven; the engine factory is required.
	 */
	public static final class Builder {
		private Function<ClientLevel, Engine> engineFactory;
		private int priority;
		private BooleanSupplier supported = () -> true;
		private BooleanSupplier gpuDriven = () -> false;

		private Builder() {
		}

		public Builder engineFactory(Function<ClientLevel, Engine> engineFactory) {
			this.engineFactory = Objects.requireNonNull(engineFactory);
			return this;
		}

		public Builder priority(int priority) {
			this.priority = priority;
			return this;
		}

		public Builder supported(BooleanSupplier supported) {
			this.supported = Objects.requireNonNull(supported);
			return this;
		}

		public Builder gpuDriven(BooleanSupplier gpuDriven) {
			this.gpuDriven = Objects.requireNonNull(gpuDriven);
			return this;
		}

		/**
		 * Builds the backend and registers it under the id, which must be new.
		 */
		public Backend register(Identifier id) {
			// Checked here because the factory is the only field with no default and starts null.
			Objects.requireNonNull(engineFactory, "engineFactory");
			return Backend.REGISTRY.register(id, new SimpleBackend(id, this));
		}
	}
}
