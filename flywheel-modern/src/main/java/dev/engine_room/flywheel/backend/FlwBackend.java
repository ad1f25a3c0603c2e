/*
 * Holds the one logger that backend classes, such as pipeline recovery, write their warnings to.
 */
package dev.engine_room.flywheel.backend;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlwBackend {
	public static final Logger LOGGER = LogManager.getLogger("flywheel/backend");

	private FlwBackend() {
	}
}
