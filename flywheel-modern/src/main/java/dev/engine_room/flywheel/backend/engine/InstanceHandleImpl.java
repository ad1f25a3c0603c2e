package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceHandle;

import org.jspecify.annotations.Nullable;

/**
 * An instance's slot: its instancer and index there. When its instancer is deleted the handle
 * keeps the way to recreate it, so a later change moves the instance into a new instancer.
 */
public final class InstanceHandleImpl<I extends Instance> implements InstanceHandle {
	@Nullable AbstractInstancer<I> instancer;
	AbstractInstancer.@Nullable Recreate<I> recreate;
	public int index;
	I instance;

	InstanceHandleImpl(AbstractInstancer<I> instancer) {
		this.instancer = instancer;
	}

	@Override
	public synchronized void setChanged() {
		if (instancer != null) {
			// For a live handle, only the index is marked.
			instancer.markChanged(index);
		} else if (recreate != null) {
			// recreate is cleared before reviving so the handle revives only once; revive appends
			// it at the end of the instancer and marks it changed.
			var revived = recreate.drawManager().getInstancer(recreate.key());
			recreate = null;
			revived.revive(this);
		}
	}

	@Override
	public synchronized void setDeleted() {
		if (instancer != null) {
			instancer.markDeleted(index);
		}
		// A deleted handle never revives, even if it was detached.
		recreate = null;
	}
}
