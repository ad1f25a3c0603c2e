// Stand-in for Iris's ProgramFallbackResolver: a world program's source, or that of its first fallback the pack has.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

import net.irisshaders.iris.shaderpack.loading.ProgramId;

public class ProgramFallbackResolver {
	public final ProgramSet programs;

	public ProgramFallbackResolver(ProgramSet programs) {
		this.programs = programs;
	}

	public Optional<ProgramSource> resolve(ProgramId id) {
		for (var current = id; current != null; current = current.getFallback()) {
			var source = programs.get(current.getSourceName());
			if (source.isPresent()) {
				return source;
			}
		}
		return Optional.empty();
	}
}
