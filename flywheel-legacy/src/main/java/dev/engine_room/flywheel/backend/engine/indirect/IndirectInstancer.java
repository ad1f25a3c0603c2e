package dev.engine_room.flywheel.backend.engine.indirect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.backend.engine.AbstractInstancer;
import dev.engine_room.flywheel.backend.engine.InstanceHandleImpl;
import dev.engine_room.flywheel.backend.engine.InstancerKey;

/**
 * An instancer of the indirect backend. Its {@link IndirectCullingGroup} places its instances in
 * a run of object slots and its model in one model descriptor, and writes them.
 */
public final class IndirectInstancer<I extends Instance> extends AbstractInstancer<I> {
	private final List<IndirectDraw> draws = new ArrayList<>();
	private final List<IndirectDraw> drawsView = Collections.unmodifiableList(draws);

	/** The model descriptor of this instancer within its group. */
	int modelIndex;
	/** First object slot within the group, and how many slots from there are held. */
	int baseObject = -1;
	int capacity;
	/** Instance count the current layout was made for; slots past it are free. */
	int layoutCount = -1;
	/** Instances taken by the current upload. */
	int uploadCount;

	public IndirectInstancer(InstancerKey<I> key, Recreate<I> recreate) {
		super(key, recreate);
	}

	/**
	 * The instancer behind a handle's state, or null when the handle belongs elsewhere.
	 */
	public static @Nullable IndirectInstancer<?> fromState(InstanceHandleImpl.State<?> state) {
		return state instanceof IndirectInstancer<?> instancer ? instancer : null;
	}

	public List<IndirectDraw> draws() {
		return drawsView;
	}

	void addDraw(IndirectDraw draw) {
		draws.add(draw);
	}

	/** Drops deleted instances and returns the live count. */
	int flushDeleted() {
		synchronized (lock) {
			removeDeletedInstances();
			return instances.size();
		}
	}

	/** Fixes the number of instances the coming upload writes. */
	int prepareUpload() {
		synchronized (lock) {
			uploadCount = instances.size();
			return uploadCount;
		}
	}

	/**
	 * Writes the instances to upload to {@code staging}: all when {@code all}, else those changed.
	 * {@code offset} is the byte offset of slot 0 of this instancer in buffer {@code handle}.
	 */
	void upload(StagingBuffer staging, int handle, long offset, int stride, boolean all) {
		synchronized (lock) {
			// This is the count fixed by prepareUpload, cut to the current size in case instances
			// were dropped since.
			int count = Math.min(uploadCount, instances.size());
			// Each run of set bits in changed becomes one staging copy. For example, bits 2, 3, 4
			// and 7 with count 6 give one copy of slots 2 to 4, and bit 7 is left for later.
			int start = all ? 0 : changed.nextSetBit(0);
			while (start >= 0 && start < count) {
				int end = all ? count : Math.min(count, changed.nextClearBit(start));
				int first = start;
				// Slot first lands at offset + first * stride; for example, stride 16 and first 2
				// give offset + 32.
				staging.enqueueCopy((long) (end - first) * stride, handle, offset + (long) first * stride, pointer -> {
					for (int i = first; i < end; i++) {
						// enqueueCopy runs this lambda before it returns, so the instances are
						// written while the lock is held.
						writeInstance(i, pointer + (long) (i - first) * stride);
					}
				});
				start = all ? -1 : changed.nextSetBit(end);
			}
			// Bits from count on stay set, so those instances are written once a later count
			// covers them.
			changed.clear(0, count);
		}
	}

	/** Gives back the draws' meshes. */
	void deleteDraws() {
		for (var draw : draws) {
			draw.delete();
		}
	}

	@Override
	public void delete() {
		super.delete();
		deleteDraws();
	}
}
