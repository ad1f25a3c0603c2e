package dev.engine_room.flywheel.backend.vk.descriptor;

/** Flywheel's descriptor sets as last bound on the graphics bind point. */
public final class VkDescriptorHeap {
	/**
	 * The bound set handle; 0 means it must be bound again.
	 */
	private static long boundSet;

	private VkDescriptorHeap() {
	}

	/** Pushed descriptors replaced set 0, so the heap's set must be bound again before its next use. */
	public static void notifyForeignBind() {
		boundSet = 0;
	}
}
