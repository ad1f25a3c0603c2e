package dev.engine_room.flywheel.iris.experimental;

/**
 * What Flywheel reads from a pack's files, worked out when Iris loads the pack.
 */
public interface PackFiles {
	/**
	 * Whether the pack's deferred passes light emissive geometry (its replay captures emission), so
	 * emissive draws go into the opaque gbuffers instead of the translucent pass.
	 */
	boolean flywheel$deferredEmissive();
}
