package dev.engine_room.flywheel.backend.compile;

import dev.engine_room.flywheel.backend.glsl.ShaderSources;

import org.jspecify.annotations.Nullable;

/**
 * The indirect backends' pipelines. The device has no indirect draw command, so the indirect
 * engine draws each instancer with one instanced call like the instancing engine; the set is its
 * own so either backend's pipelines are rebuilt independently on reload.
 */
public final class IndirectPrograms extends InstancingPrograms {
	private static @Nullable IndirectPrograms instance;

	private IndirectPrograms() {
		// "indirect" prefixes this set's pipeline names, keeping them apart from the instancing
		// set's.
		super("indirect");
	}

	public static void setInstance(@Nullable IndirectPrograms programs) {
		instance = programs;
	}

	/**
	 * Builds the set for the reloaded resources; pipelines read their shaders through the game's
	 * shader source, so the given sources are only needed by the native OIT variants.
	 */
	public static void reload(ShaderSources sources) {
		// The sources are not read here. A fresh set drops every cached pipeline, so each one is
		// built again.
		setInstance(new IndirectPrograms());
	}

	public static IndirectPrograms get() {
		// Built lazily when get() runs before the first reload.
		if (instance == null) {
			instance = new IndirectPrograms();
		}
		return instance;
	}
}
