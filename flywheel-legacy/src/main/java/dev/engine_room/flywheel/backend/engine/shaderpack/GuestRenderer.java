package dev.engine_room.flywheel.backend.engine.shaderpack;

/** Draw managers that render through a shader host guest. */
public interface GuestRenderer {
	/**
	 * Each query tells shared code which draw path the current manager takes.
	 */
	boolean sharedOitActive();
	boolean authoredContractActive();
	boolean shadowContractActive();
	boolean shadowOitActive();
}
