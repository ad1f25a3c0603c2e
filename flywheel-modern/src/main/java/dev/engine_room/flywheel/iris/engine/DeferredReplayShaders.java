/*
 * Assembles a replay program's source from the Flywheel shader registered as
 * iris/replay/<resource>.
 */
package dev.engine_room.flywheel.iris.engine;

import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.ShaderAssembly;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.List;
import java.util.function.Consumer;

/**
 * Sources of the replay programs, {@code flywheel:iris/replay/<resource>}.
 */
final class DeferredReplayShaders {
	private DeferredReplayShaders() {
	}

	static String source(String resource, Consumer<Compilation> extra) {
		// extra configures the Compilation, for example with the defines that
		// SeusReplayShaders.sort sets.
		return ShaderAssembly.assemble(extra, List.of(FlwPrograms.SOURCES.get(ResourceUtil.rl("iris/replay/" + resource))));
	}
}
