package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.backend.engine.embed.Environment;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * The instances of one {@link InstancerKey}, with the indices changed or deleted since the last
 * upload. Instances may be made and changed off the render thread.
 */
public abstract class AbstractInstancer<I extends Instance> implements Instancer<I> {
	public final InstanceType<I> type;
	public final Environment environment;
	private final Recreate<I> recreate;
	protected final List<I> instances = new ArrayList<>();
	protected final List<InstanceHandleImpl<I>> handles = new ArrayList<>();
	protected final BitSet changed = new BitSet();
	protected final BitSet deleted = new BitSet();

	protected AbstractInstancer(InstancerKey<I> key, Recreate<I> recreate) {
		this.type = key.type();
		this.environment = key.environment();
		this.recreate = recreate;
	}

	@Override
	public synchronized I createInstance() {
		var handle = new InstanceHandleImpl<>(this);
		handle.instance = type.create(handle);
		add(handle);
		return handle.instance;
	}

	synchronized void revive(InstanceHandleImpl<I> handle) {
		handle.instancer = this;
		add(handle);
	}

	private void add(InstanceHandleImpl<I> handle) {
		// The new instance takes the next free index and is marked for upload.
		handle.index = instances.size();
		instances.add(handle.instance);
		handles.add(handle);
		changed.set(handle.index);
	}

	synchronized void markChanged(int index) {
		changed.set(index);
	}

	synchronized void markDeleted(int index) {
		deleted.set(index);
	}

	public synchronized int instanceCount() {
		return instances.size();
	}

	/**
	 * Drops deleted instances, moving the last ones into their slots (marked changed).
	 */
	protected synchronized void removeDeletedInstances() {
		// Deleted indices are walked from the highest down, and any at or past the size are
		// ignored. Every higher deleted slot is already gone, so the last instance moved down is
		// always live.
		for (int i = deleted.previousSetBit(instances.size() - 1); i >= 0; i = deleted.previousSetBit(i - 1)) {
			handles.get(i).instancer = null;
			int last = instances.size() - 1;
			if (i != last) {
				var moved = handles.get(last);
				moved.index = i;
				instances.set(i, moved.instance);
				handles.set(i, moved);
				// The moved instance must be uploaded again at its new slot.
				changed.set(i);
			}
			instances.remove(last);
			handles.remove(last);
		}
		deleted.clear();
		// Drops changed bits past the new end. The max keeps from no greater than to when no
		// changed bit lies past it, which BitSet.clear would reject.
		changed.clear(instances.size(), Math.max(instances.size(), changed.length()));
	}

	/**
	 * Detaches the live handles, which recreate the instancer when changed again.
	 */
	public synchronized void delete() {
		for (var handle : handles) {
			handle.instancer = null;
			// setChanged on these handles then gets the instancer for the same key again.
			handle.recreate = recreate;
		}
		instances.clear();
		handles.clear();
		changed.clear();
		deleted.clear();
	}

	/**
	 * How a detached handle finds its instancer again.
	 */
	public record Recreate<I extends Instance>(InstancerKey<I> key, DrawManager<?> drawManager) {
	}
}
