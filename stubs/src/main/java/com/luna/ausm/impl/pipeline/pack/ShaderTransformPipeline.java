// Stand-in for ausm's source transform: the last step before a preprocessed stage is compiled.
package com.luna.ausm.impl.pipeline.pack;

import com.luna.ausm.api.pipeline.shader.RenderPass;

public final class ShaderTransformPipeline {
	private ShaderTransformPipeline() {
	}

	/**
	 * Puts the {@code #version} line first, as GLSL requires (a source without one gets
	 * {@code #version 120}), and drops trailing blank lines.
	 */
	public static String transform(String source, int stage, RenderPass pass) {
		String version = "#version 120";
		StringBuilder body = new StringBuilder(source.length());
		boolean found = false;
		for (String line : source.split("\n", -1)) {
			if (!found && line.trim().startsWith("#version")) {
				version = line.trim();
				found = true;
				continue;
			}
			body.append(line).append('\n');
		}
		return version + "\n" + body.toString().stripTrailing() + "\n";
	}
}
