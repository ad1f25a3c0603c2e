// Stand-in for ausm's pack layout: where a pack keeps its programs (a "shaders/" folder or the root) and its per-dimension folders.
package com.luna.ausm.impl.pipeline.pack;

import java.util.List;

public final class ShaderPackLayout {
	private static final String[] PROBES = {"shaders.properties", "final.fsh", "composite.fsh", "gbuffers_basic.vsh",
			"gbuffers_textured.vsh", "gbuffers_terrain.vsh", "shadow.vsh"};

	/** "shaders/" or "" */
	public final String root;

	private ShaderPackLayout(String root) {
		this.root = root;
	}

	public static ShaderPackLayout detect(ShaderPack pack) {
		if (pack.hasResource("shaders")) {
			return new ShaderPackLayout("shaders/");
		}
		for (String probe : PROBES) {
			if (pack.hasResource("shaders/" + probe)) {
				return new ShaderPackLayout("shaders/");
			}
		}
		return new ShaderPackLayout("");
	}

	public String rootPath(String path) {
		return root + path;
	}

	/** The dimension folder's copy of a program ({@code world-1/} for the Nether), tried before the root one. */
	public List<String> dimensionSourceBaseAliases(int dimension, String program) {
		return List.of(root + "world" + dimension + "/" + program);
	}
}
