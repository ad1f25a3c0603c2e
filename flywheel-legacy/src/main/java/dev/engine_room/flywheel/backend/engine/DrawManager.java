package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.engine.embed.Environment;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Owns a backend's instancers: creates them on request from any thread, hands new ones to the
 * backend for initialization on the render thread, and draws them each frame.
 *
 * @param <N> the backend's instancer type
 */
public abstract class DrawManager<N extends AbstractInstancer<?>> {
	/** Every instancer by key, initialized or not. */
	protected final Map<InstancerKey<?>, N> instancers = new ConcurrentHashMap<>();
	/** Instancers created since the last {@link #render}, initialized there in creation order. */
	protected final List<UninitializedInstancer<N, ?>> initializationQueue = new ArrayList<>();

	/**
	 * The instancer of the given key, created (and queued for initialization) when missing.
	 */
	@SuppressWarnings("unchecked")
	public <I extends Instance> AbstractInstancer<I> getInstancer(InstancerKey<I> key) {
		// Existing instancers are found without a lock; only creation takes the queue lock.
		N existing = instancers.get(key);
		if (existing != null) {
			return (AbstractInstancer<I>) existing;
		}
		// Creating and queuing under one lock keeps render from draining the queue between the two
		// steps, so every created instancer is initialized. computeIfAbsent runs the factory at
		// most once per key.
		synchronized (initializationQueue) {
			return (AbstractInstancer<I>) instancers.computeIfAbsent(key, k -> {
				N created = create(key);
				initializationQueue.add(new UninitializedInstancer<>(key, created));
				return created;
			});
		}
	}

	public <I extends Instance> AbstractInstancer<I> getInstancer(Environment environment, InstanceType<I> type, Model model, int bias) {
		return getInstancer(new InstancerKey<>(environment, type, model, bias));
	}

	protected abstract <I extends Instance> N create(InstancerKey<I> key);

	/**
	 * Sets up a newly created instancer (its draws and GPU storage) on the render thread.
	 */
	protected abstract <I extends Instance> void initialize(InstancerKey<I> key, N instancer);

	/**
	 * Initializes the instancers created since the last frame and records their environments.
	 * Backends draw their opaque work after calling this.
	 */
	public void render(LightStorage lightStorage, EnvironmentStorage environmentStorage) {
		List<UninitializedInstancer<N, ?>> pending;
		synchronized (initializationQueue) {
			if (initializationQueue.isEmpty()) {
				return;
			}
			// Copy and clear under the lock, then initialize outside it. Other threads can keep
			// creating instancers meanwhile; those are set up on the next frame.
			pending = new ArrayList<>(initializationQueue);
			initializationQueue.clear();
		}
		for (var uninitialized : pending) {
			// An instancer removed before its first frame needs no setup.
			if (instancers.get(uninitialized.key()) != uninitialized.instancer()) {
				continue;
			}
			environmentStorage.track(uninitialized.key().environment());
			uninitialized.initialize(this);
		}
	}

	/**
	 * Draws the order-independent and translucent work of the frame, after {@link #render}.
	 */
	public void renderOit(LightStorage lightStorage, EnvironmentStorage environmentStorage) {
	}

	public abstract void renderCrumbling(List<Engine.CrumblingBlock> crumblingBlocks);

	/**
	 * Sorts the instances of breaking blocks that belong to this backend by draw group, then by
	 * breaking stage. {@code byState} maps a handle's state to this backend's instancer, or null
	 * when the instance belongs to something else.
	 */
	protected Map<GroupKey<?>, Int2ObjectMap<List<Pair<N, InstanceHandleImpl<?>>>>> doCrumblingSort(List<Engine.CrumblingBlock> crumblingBlocks, Function<InstanceHandleImpl.State<?>, N> byState) {
		Map<GroupKey<?>, Int2ObjectMap<List<Pair<N, InstanceHandleImpl<?>>>>> byGroup = new HashMap<>();
		for (var block : crumblingBlocks) {
			// Progress is clamped to a valid stage: 12 draws stage 9, and -1 draws stage 0.
			int stage = Math.max(0, Math.min(CrumblingTextures.BREAKING_LOCATIONS.length - 1, block.progress()));
			for (var instance : block.instances()) {
				// Handles of another implementation cannot be mapped to an instancer and are
				// skipped.
				if (!(instance.handle() instanceof InstanceHandleImpl<?> handle)) {
					continue;
				}
				N instancer = byState.apply(handle.state);
				if (instancer == null) {
					continue;
				}
				var group = new GroupKey<>(instancer.type, instancer.environment);
				// A stage map holds at most ten keys, so a small array map is enough.
				byGroup.computeIfAbsent(group, key -> new Int2ObjectArrayMap<>())
						.computeIfAbsent(stage, key -> new ArrayList<>())
						.add(new Pair<>(instancer, handle));
			}
		}
		return byGroup;
	}

	/**
	 * Whether this frame draws order-independent materials: some live instancer has a mesh whose
	 * material is {@link Transparency#ORDER_INDEPENDENT}.
	 */
	public boolean hasOitDraws() {
		for (var entry : instancers.entrySet()) {
			// Instancers without live instances do not count, even when their model has
			// order-independent meshes.
			if (entry.getValue().instanceCount() == 0) {
				continue;
			}
			for (var mesh : entry.getKey().model().meshes()) {
				if (mesh.material().transparency() == Transparency.ORDER_INDEPENDENT) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether instancers may be keyed by environments carrying a render identity, which shader
	 * packs use to tag draws.
	 */
	public boolean supportsRenderIdentity() {
		return false;
	}

	public abstract MeshPool meshPool();

	/**
	 * Gives up on this backend after an unrecoverable failure, so another one is chosen.
	 */
	public abstract void triggerFallback();

	/**
	 * Forgets every instancer. Backends free their instancers and GPU objects around this call.
	 */
	public void delete() {
		// Instancers still queued are dropped with the map; the queue is cleared under its lock so
		// a concurrent getInstancer does not leave a half-added entry.
		instancers.clear();
		synchronized (initializationQueue) {
			initializationQueue.clear();
		}
	}

	/** An instancer waiting for {@link #initialize}. */
	protected record UninitializedInstancer<N extends AbstractInstancer<?>, I extends Instance>(InstancerKey<I> key, N instancer) {
		void initialize(DrawManager<N> manager) {
			manager.initialize(key, instancer);
		}
	}

	/** Two values, such as a crumbling instance's instancer and its handle. */
	public static final class Pair<A, B> {
		private final A first;
		private final B second;

		public Pair(A first, B second) {
			this.first = first;
			this.second = second;
		}

		public A getFirst() {
			return first;
		}

		public B getSecond() {
			return second;
		}
	}
}
