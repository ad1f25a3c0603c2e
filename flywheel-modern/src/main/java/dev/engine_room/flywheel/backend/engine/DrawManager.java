package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.impl.BackendManagerImpl;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.Vec3i;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * Owns an engine's instancers: makes them on request from any thread, hands new ones to the
 * backend for setup on the render thread, and draws them each frame.
 */
public abstract class DrawManager<N extends AbstractInstancer<?>> {
	protected final Map<InstancerKey<?>, N> instancers = new ConcurrentHashMap<>();
	private final List<InstancerKey<?>> initializationQueue = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public <I extends Instance> AbstractInstancer<I> getInstancer(InstancerKey<I> key) {
		// The lock also covers creation, so a key is queued exactly once, when its instancer is
		// made, and never while render drains the list.
		synchronized (initializationQueue) {
			return (AbstractInstancer<I>) instancers.computeIfAbsent(key, k -> {
				initializationQueue.add(key);
				return create(key);
			});
		}
	}

	protected abstract <I extends Instance> N create(InstancerKey<I> key);

	protected abstract <I extends Instance> void initialize(InstancerKey<I> key, N instancer);

	/**
	 * Sets up the instancers made since the last frame and records their environments. Subclasses
	 * draw after calling this.
	 */
	public void render(LightStorage light, EnvironmentStorage environments, Matrix4fc view, Vec3i origin, boolean ambient) {
		List<InstancerKey<?>> pending;
		synchronized (initializationQueue) {
			// The list is drained under the lock and set up outside it, so other threads can keep
			// asking for instancers meanwhile.
			pending = new ArrayList<>(initializationQueue);
			initializationQueue.clear();
		}
		for (var key : pending) {
			var instancer = instancers.get(key);
			// Keys whose instancer has left the map are skipped.
			if (instancer != null) {
				environments.track(key.environment());
				initialize(key, instancer);
			}
		}
		// Flushed once, after every new environment is tracked.
		environments.flush();
	}

	public abstract void renderCrumbling(List<Engine.CrumblingBlock> blocks);

	public abstract MeshPool meshPool();

	public boolean isShaderPackGuest() {
		return false;
	}

	/**
	 * Gives up on this backend: the backend is chosen again and the level's visualization rebuilt.
	 */
	public void triggerFallback() {
		BackendManagerImpl.reselect();
	}

	public void delete() {
		instancers.clear();
		synchronized (initializationQueue) {
			initializationQueue.clear();
		}
	}

	/**
	 * Groups the crumbling blocks' instances by draw group, then breaking stage, as pairs of
	 * instancer and handle; instances whose instancer the function rejects (null) are skipped.
	 */
	protected Map<GroupKey, Int2ObjectMap<List<Pair<N, InstanceHandleImpl<?>>>>> doCrumblingSort(List<Engine.CrumblingBlock> blocks, Function<AbstractInstancer<?>, @Nullable N> cast) {
		Map<GroupKey, Int2ObjectMap<List<Pair<N, InstanceHandleImpl<?>>>>> result = new HashMap<>();
		for (var block : blocks) {
			for (Instance instance : block.instances()) {
				InstanceHandle handle = instance.handle();
				// Handles of another implementation, and handles whose instancer was deleted, are
				// skipped.
				if (!(handle instanceof InstanceHandleImpl<?> impl) || impl.instancer == null) {
					continue;
				}
				N instancer = cast.apply(impl.instancer);
				if (instancer == null) {
					continue;
				}
				// Groups by instance type and environment, then by breaking progress.
				result.computeIfAbsent(new GroupKey(instancer.type, instancer.environment), k -> new Int2ObjectOpenHashMap<>())
						.computeIfAbsent(block.progress(), k -> new ArrayList<>())
						.add(new Pair<>(instancer, impl));
			}
		}
		return result;
	}

	public record Pair<A, B>(A getFirst, B getSecond) {
	}
}
