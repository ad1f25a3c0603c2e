package dev.engine_room.flywheel.backend.glsl;

import java.util.Collection;
import java.util.List;

/**
 * A named piece of GLSL. Assembly emits the components it includes before it, and each name once.
 */
public interface SourceComponent {
	String name();

	String source();

	/**
	 * Empty by default, so a component without includes need not override this.
	 */
	default Collection<? extends SourceComponent> included() {
		return List.of();
	}
}
