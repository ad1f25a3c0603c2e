package dev.engine_room.flywheel.iris.experimental;

import java.util.Set;

/**
 * Declares storage buffers, by name, that a guest runs with but does not own.
 */
public interface ExternalStorageBindings {
	/**
	 * The named buffers are bound but not owned by the guest, so it must not free them.
	 */
	void flywheel$externalStorage(Set<String> names);
}
