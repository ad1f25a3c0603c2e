package dev.engine_room.flywheel.backend.compile;

import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/**
 * Sources shared by the programs that draw inside a render pass's OIT stages.
 */
public final class RenderPassShaders {
	/**
	 * Stores fragments for the insert modes; selected by {@link #mlabProducerDefines}.
	 */
	public static final Identifier MLAB = ResourceUtil.rl("internal/mlab.glsl");

	private RenderPassShaders() {
	}

	/**
	 * Defines _FLW_INSERT and _FLW_INSERT_KBUFFER, _MLAB or _ABUFFER.
	 */
	public static void mlabProducerDefines(Compilation compilation, OitInsertMode mode) {
		// The general insert define is always set, together with the one for the mode.
		compilation.define("_FLW_INSERT");
		// Locale.ROOT keeps the upper-casing independent of the default locale. Enum names are
		// already upper case, so MLAB gives _FLW_INSERT_MLAB.
		compilation.define("_FLW_INSERT_" + mode.name().toUpperCase(Locale.ROOT));
	}
}
