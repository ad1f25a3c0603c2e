package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceHandle;

/**
 * The handle of one instance: the state that owns it (normally its instancer) and its index in
 * that instancer's instance buffer.
 */
public final class InstanceHandleImpl<I extends Instance> implements InstanceHandle {
	/**
	 * Volatile: handles are changed and deleted from any thread, while the state is swapped under
	 * other locks.
	 */
	public volatile State<I> state;
	/** Index of the instance in its instancer; valid while {@link #state} is that instancer. */
	public int index;
	/** The instance this handle belongs to, kept so a recreated instancer can take it back. */
	public I instance;

	public InstanceHandleImpl(State<I> state) {
		this.state = state;
	}

	@Override
	public void setChanged() {
		// The call goes through the current state, so it reaches an instancer, a Recreate or
		// nothing.
		state.setChanged(this);
	}

	@Override
	public void setDeleted() {
		state.setDeleted(this);
	}

	/**
	 * Who an instance's changes and deletion go to.
	 */
	public interface State<I extends Instance> {
		void setChanged(InstanceHandleImpl<I> handle);

		void setDeleted(InstanceHandleImpl<I> handle);
	}

	/**
	 * The state of a deleted instance: further changes are ignored.
	 */
	@SuppressWarnings("rawtypes")
	public static final State DELETED = new State() {
		@Override
		public void setChanged(InstanceHandleImpl handle) {
		}

		@Override
		public void setDeleted(InstanceHandleImpl handle) {
		}
	};

	@SuppressWarnings("unchecked")
	public static <I extends Instance> State<I> deleted() {
		return (State<I>) DELETED;
	}
}
