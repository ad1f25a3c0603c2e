package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.backend.engine.embed.Environment;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Holds the instances of one {@link InstancerKey} in index order, with the indices changed or
 * deleted since the last upload. Backends upload the instances into GPU memory per the instance
 * type's layout.
 */
public abstract class AbstractInstancer<I extends Instance> implements InstanceHandleImpl.State<I>, Instancer<I> {
	public final InstancerKey<I> key;
	public final InstanceType<I> type;
	public final Environment environment;
	private final Recreate<I> recreate;

	/** Guards the lists and sets below; instances may be created and changed off the render thread. */
	protected final Object lock = new Object();
	protected final List<I> instances = new ArrayList<>();
	protected final List<InstanceHandleImpl<I>> handles = new ArrayList<>();
	/** Indices whose data must be written again. */
	protected final BitSet changed = new BitSet();
	/** Indices deleted since the last {@link #removeDeletedInstances()}. */
	protected final BitSet deleted = new BitSet();

	protected AbstractInstancer(InstancerKey<I> key, Recreate<I> recreate) {
		this.key = key;
		this.type = key.type();
		this.environment = key.environment();
		this.recreate = recreate;
	}

	/**
	 * Creates a new instance owned by this instancer; its data is uploaded on the next frame.
	 */
	@Override
	public I createInstance() {
		// The type builds the instance around its handle, so the handle comes first. Its instance
		// is set before add stores it.
		var handle = new InstanceHandleImpl<I>(this);
		I instance = type.create(handle);
		handle.instance = instance;
		add(handle);
		return instance;
	}

	/**
	 * Takes back an instance whose instancer was deleted while the instance was still alive.
	 */
	void revive(InstanceHandleImpl<I> handle) {
		// The state moves back before add, so changes made once the handle is listed are recorded
		// here.
		handle.state = this;
		add(handle);
	}

	private void add(InstanceHandleImpl<I> handle) {
		synchronized (lock) {
			// Deleted instances not yet removed still hold their indices, so the new index never
			// collides with one in the lists.
			int index = instances.size();
			handle.index = index;
			instances.add(handle.instance);
			handles.add(handle);
			changed.set(index);
		}
	}

	/** Live instances, not counting those deleted since the last upload. */
	public int instanceCount() {
		synchronized (lock) {
			// With 5 instances and 2 deleted since the last upload, this reports 3.
			return instances.size() - deleted.cardinality();
		}
	}

	@Override
	public void setChanged(InstanceHandleImpl<I> handle) {
		synchronized (lock) {
			// A handle that moved to another state may hold a stale index, so its changes are not
			// recorded here.
			if (handle.state == this) {
				changed.set(handle.index);
			}
		}
	}

	@Override
	public void setDeleted(InstanceHandleImpl<I> handle) {
		synchronized (lock) {
			if (handle.state != this) {
				return;
			}
			deleted.set(handle.index);
			// A deleted index is never written again. The survivors shift down only in
			// removeDeletedInstances.
			changed.clear(handle.index);
			handle.state = InstanceHandleImpl.deleted();
		}
	}

	/**
	 * Drops deleted instances, keeping the others in order. Every instance that moved gets its new
	 * index and is marked changed. Call with {@link #lock} held.
	 */
	protected void removeDeletedInstances() {
		// Example: 5 instances, deleted {1, 3}. The survivors at 2 and 4 move to 1 and 2, and
		// indices 1 and 2 are marked changed. Index 0 keeps its own changed bit.
		int first = deleted.nextSetBit(0);
		if (first < 0) {
			return;
		}
		int size = instances.size();
		int write = first;
		for (int read = first; read < size; read++) {
			if (deleted.get(read)) {
				continue;
			}
			var handle = handles.get(read);
			handle.index = write;
			instances.set(write, instances.get(read));
			handles.set(write, handle);
			write++;
		}
		instances.subList(write, size).clear();
		handles.subList(write, size).clear();
		deleted.clear();
		// Slots past the new end no longer exist. Every survivor at or after the first deleted
		// index moved, so each is marked changed.
		changed.clear(write, size);
		changed.set(first, write);
	}

	/**
	 * Writes the instance at {@code index} to {@code ptr} per the instance type's layout.
	 */
	protected void writeInstance(int index, long ptr) {
		type.write(ptr, instances.get(index));
	}

	/**
	 * Forgets every instance. Live handles move to a state that recreates an instancer of the
	 * same key if they are changed again.
	 */
	public void clear() {
		synchronized (lock) {
			for (int i = 0; i < handles.size(); i++) {
				var handle = handles.get(i);
				// Deleted instances, and handles already passed to another state, keep the state
				// they have.
				if (!deleted.get(i) && handle.state == this) {
					handle.state = recreate;
				}
			}
			instances.clear();
			handles.clear();
			changed.clear();
			deleted.clear();
		}
	}

	/**
	 * Releases the instancer; subclasses free their GPU memory.
	 */
	public void delete() {
		// Live handles get a Recreate state, so a later change rebuilds the instancer through the
		// draw manager.
		clear();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + key + ", " + instanceCount() + " instances]";
	}

	/**
	 * The state of an instance whose instancer is gone: changing it asks the draw manager for an
	 * instancer of the same key and moves the instance there; deleting it just drops it.
	 */
	public record Recreate<I extends Instance>(InstancerKey<I> key, DrawManager<?> drawManager) implements InstanceHandleImpl.State<I> {
		@Override
		public void setChanged(InstanceHandleImpl<I> handle) {
			// Only the first change revives the handle; revive replaces this state, so later calls
			// see another state and do nothing.
			synchronized (handle) {
				if (handle.state == this) {
					drawManager.getInstancer(key).revive(handle);
				}
			}
		}

		@Override
		public void setDeleted(InstanceHandleImpl<I> handle) {
			handle.state = InstanceHandleImpl.deleted();
		}
	}
}
