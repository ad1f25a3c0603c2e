package dev.engine_room.flywheel.backend.engine.indirect;

/**
 * A storage buffer of fixed-size elements that grows by at least doubling, so repeated small
 * growth stays cheap. Contents are kept across growth.
 */
public final class ResizableStorageArray {
	private final ResizableStorageBuffer buffer = new ResizableStorageBuffer();
	private final long stride;
	private long capacity;

	public ResizableStorageArray(long stride) {
		this.stride = stride;
	}

	public int handle() {
		return buffer.handle();
	}

	/**
	 * Makes room for at least {@code count} elements.
	 */
	public void ensureCapacity(long count) {
		if (count <= capacity) {
			return;
		}
		// For example, capacity 10 grows to 20 when 12 is asked for, and to 50 when 50 is asked
		// for.
		capacity = Math.max(count, capacity * 2);
		buffer.ensureCapacity(capacity * stride);
	}

	public void delete() {
		buffer.delete();
		capacity = 0;
	}
}
