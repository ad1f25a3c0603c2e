// Stand-in for Iris's ProgramId: the world programs a pack may have, each with its source name, the program used instead when the pack lacks it, and its default blend.
package net.irisshaders.iris.shaderpack.loading;

import net.irisshaders.iris.gl.blending.BlendMode;

/**
 * This stub lists only a few of Iris's world programs; Iris also has sky, cloud, hand and weather
 * ones.
 */
public enum ProgramId {
	Basic("gbuffers_basic", null, false),
	Textured("gbuffers_textured", Basic, true),
	TexturedLit("gbuffers_textured_lit", Textured, true),
	Terrain("gbuffers_terrain", TexturedLit, false),
	TerrainSolid("gbuffers_terrain_solid", Terrain, false),
	TerrainCutout("gbuffers_terrain_cutout", Terrain, false),
	Water("gbuffers_water", Terrain, true),
	Entities("gbuffers_entities", TexturedLit, false),
	Block("gbuffers_block", Terrain, false),
	Shadow("shadow", null, false),
	ShadowSolid("shadow_solid", Shadow, false),
	ShadowCutout("shadow_cutout", Shadow, false);

	private static final BlendMode.Override ALPHA = new BlendMode.Override(new BlendMode(0x302, 0x303, 1, 0x303));

	private final String sourceName;
	private final ProgramId fallback;
	private final boolean blended;

	ProgramId(String sourceName, ProgramId fallback, boolean blended) {
		this.sourceName = sourceName;
		this.fallback = fallback;
		this.blended = blended;
	}

	public String getSourceName() {
		return sourceName;
	}

	/** The program drawn when the pack lacks this one, null for none. */
	public ProgramId getFallback() {
		return fallback;
	}

	/** Alpha blending for translucent programs, null (the caller's blend) otherwise. */
	public BlendMode.Override getBlendModeOverride() {
		return blended ? ALPHA : null;
	}
}
