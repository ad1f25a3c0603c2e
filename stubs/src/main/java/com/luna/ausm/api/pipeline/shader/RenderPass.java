// Stand-in for ausm's render passes: one constant per pack program, named as the program file in upper case.
package com.luna.ausm.api.pipeline.shader;

import java.util.Locale;

public enum RenderPass {
	GBUFFERS_BASIC(null),
	GBUFFERS_TEXTURED("GBUFFERS_BASIC"),
	GBUFFERS_TEXTURED_LIT("GBUFFERS_TEXTURED"),
	GBUFFERS_TERRAIN("GBUFFERS_TEXTURED_LIT"),
	GBUFFERS_TERRAIN_SOLID("GBUFFERS_TERRAIN"),
	GBUFFERS_TERRAIN_CUTOUT_MIP("GBUFFERS_TERRAIN"),
	GBUFFERS_TERRAIN_CUTOUT("GBUFFERS_TERRAIN"),
	GBUFFERS_BLOCK("GBUFFERS_TERRAIN"),
	GBUFFERS_BLOCK_TRANSLUCENT("GBUFFERS_BLOCK"),
	GBUFFERS_ENTITIES("GBUFFERS_TEXTURED_LIT"),
	GBUFFERS_ENTITIES_TRANSLUCENT("GBUFFERS_ENTITIES"),
	GBUFFERS_WATER("GBUFFERS_TERRAIN"),
	GBUFFERS_DAMAGEDBLOCK("GBUFFERS_TERRAIN"),
	GBUFFERS_BEACONBEAM("GBUFFERS_TEXTURED"),
	GBUFFERS_LIGHTNING("GBUFFERS_ENTITIES"),
	GBUFFERS_ARMOR_GLINT("GBUFFERS_TEXTURED"),
	GBUFFERS_SPIDEREYES("GBUFFERS_TEXTURED"),
	SHADOW(null),
	SHADOW_SOLID("SHADOW"),
	SHADOW_CUTOUT("SHADOW"),
	SHADOW_ENTITIES("SHADOW"),
	SHADOW_BLOCK("SHADOW"),
	SHADOW_WATER("SHADOW"),
	SHADOW_LIGHTNING("SHADOW"),
	DH_TERRAIN("GBUFFERS_TERRAIN"),
	DH_WATER("GBUFFERS_WATER"),
	DEFERRED(null),
	DEFERRED1(null),
	DEFERRED2(null),
	DEFERRED3(null),
	DEFERRED4(null),
	DEFERRED5(null),
	DEFERRED6(null),
	DEFERRED7(null),
	DEFERRED8(null),
	DEFERRED9(null),
	DEFERRED10(null),
	DEFERRED11(null),
	DEFERRED12(null),
	DEFERRED13(null),
	DEFERRED14(null),
	DEFERRED15(null),
	COMPOSITE(null),
	COMPOSITE1(null),
	COMPOSITE2(null),
	COMPOSITE3(null),
	COMPOSITE4(null),
	COMPOSITE5(null),
	COMPOSITE6(null),
	COMPOSITE7(null),
	COMPOSITE8(null),
	COMPOSITE9(null),
	COMPOSITE10(null),
	COMPOSITE11(null),
	COMPOSITE12(null),
	COMPOSITE13(null),
	COMPOSITE14(null),
	COMPOSITE15(null),
	FINAL(null);

	private final String parent;

	RenderPass(String parent) {
		this.parent = parent;
	}

	/** The pass whose program is used when the pack has none for this one. */
	public RenderPass fallback() {
		return parent == null ? null : valueOf(parent);
	}

	/** The program's file stem, e.g. {@code gbuffers_terrain} or {@code composite5}. */
	public String programName() {
		return name().toLowerCase(Locale.ROOT);
	}

	public boolean isShadow() {
		return name().startsWith("SHADOW");
	}

	public boolean isWorld() {
		return name().startsWith("GBUFFERS_") || name().startsWith("DH_") || isShadow();
	}
}
