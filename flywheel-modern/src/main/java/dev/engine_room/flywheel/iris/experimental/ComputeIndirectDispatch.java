package dev.engine_room.flywheel.iris.experimental;

import net.irisshaders.iris.shaderpack.FilledIndirectPointer;

/**
 * Indirect dispatch of a compute program, sized by a command buffer rather than
 * by a fixed work group count. Implemented on Iris's {@code ComputeProgram}.
 */
public interface ComputeIndirectDispatch {
	/**
	 * The dispatch size comes from command, and tick and frame feed the program's uniforms before
	 * it runs.
	 */
	void flywheel$dispatchIndirect(FilledIndirectPointer command, long tick, long frame);
}
