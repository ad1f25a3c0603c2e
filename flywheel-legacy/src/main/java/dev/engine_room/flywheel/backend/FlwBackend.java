package dev.engine_room.flywheel.backend;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import dev.engine_room.flywheel.Tags;

/** Shared backend constants. */
public final class FlwBackend {
	/** Logger for everything the backend reports. */
	public static final Logger LOGGER = LogManager.getLogger(Tags.MODNAME + " Backend");

	/**
	 * Not instantiable; the class only holds LOGGER.
	 */
	private FlwBackend() {
	}
}
