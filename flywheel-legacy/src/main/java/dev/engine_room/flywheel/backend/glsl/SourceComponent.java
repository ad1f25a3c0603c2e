package dev.engine_room.flywheel.backend.glsl;

import java.util.Collection;

/**
 * A named piece of GLSL. Assemblers emit every included component before this one and skip any
 * name they have already emitted.
 */
public interface SourceComponent {
	/**
	 * Components this one depends on, in the order they must be emitted.
	 */
	Collection<? extends SourceComponent> included();

	/**
	 * The GLSL text itself, without the include directives.
	 */
	String source();

	/**
	 * Unique name, used to emit each component once.
	 */
	String name();
}
