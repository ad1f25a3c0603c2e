// Stand-in for Iris's ComputeSource: a pack compute program (<name>.csh).
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

public class ComputeSource {
	private final String name;
	private final String source;

	public ComputeSource(String name, String source) {
		this.name = name;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public Optional<String> getSource() {
		return Optional.ofNullable(source);
	}
}
