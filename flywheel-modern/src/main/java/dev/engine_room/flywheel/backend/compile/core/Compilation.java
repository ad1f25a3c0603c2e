package dev.engine_room.flywheel.backend.compile.core;

import dev.engine_room.flywheel.backend.glsl.SourceComponent;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds one GLSL source: the version line, then defines and components in the order given.
 */
public final class Compilation {
	private final StringBuilder body = new StringBuilder();
	private final Set<String> emitted = new HashSet<>();
	private int version;

	public void version(int version) {
		this.version = version;
	}

	/**
	 * fma is core from GLSL 4.00; below that it is defined as a multiply-add. Call after version.
	 */
	public void polyfillFmaIfMissing() {
		// An unset version is 0, which also counts as below 400.
		if (version < 400) {
			define("fma(a, b, c)", "((a) * (b) + (c))");
		}
	}

	public void define(String name) {
		body.append("#define ").append(name).append('\n');
	}

	public void define(String name, String value) {
		body.append("#define ").append(name).append(' ').append(value).append('\n');
	}

	/**
	 * Appends the component after those it includes, skipping any name appended already.
	 */
	public void appendComponent(SourceComponent component) {
		// The name is recorded before the includes are walked, so a repeated or cyclic include is
		// appended once.
		if (!emitted.add(component.name())) {
			return;
		}
		for (var included : component.included()) {
			appendComponent(included);
		}
		String source = component.source();
		body.append("// ").append(component.name()).append('\n').append(source);
		// Keeps the next comment or define on its own line.
		if (!source.endsWith("\n")) {
			body.append('\n');
		}
	}

	public String assembledSource() {
		// Version 0 leaves out the version line; otherwise that line comes first, ahead of every
		// define.
		return (version > 0 ? "#version " + version + "\n" : "") + body;
	}
}
