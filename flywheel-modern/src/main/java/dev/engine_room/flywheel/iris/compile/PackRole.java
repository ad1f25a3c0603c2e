package dev.engine_room.flywheel.iris.compile;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;

import net.irisshaders.iris.shaderpack.loading.ProgramId;

/**
 * Which pack program a guest draw borrows when the pack authors no contract program for it.
 */
public enum PackRole {
	/**
	 * Only SHADOW is a shadow role, and both refinements return it unchanged.
	 */
	SHADOW(true, ProgramId.Shadow),
	TERRAIN(false, ProgramId.Terrain),
	TERRAIN_TRANSLUCENT(false, ProgramId.Water),
	DAMAGED(false, ProgramId.Terrain),
	ADDITIVE(false, ProgramId.Textured),
	TRANSLUCENT(false, ProgramId.Water),
	SOLID(false, ProgramId.Block);

	public final boolean shadow;
	public final ProgramId programId;

	PackRole(boolean shadow, ProgramId programId) {
		this.shadow = shadow;
		this.programId = programId;
	}

	/**
	 * The breaking overlay always draws as damaged geometry outside the shadow pass.
	 */
	public PackRole forMaterial(Material material) {
		// Crumbling transparency overrides every non-shadow role, so it wins over any kind
		// refinement applied after it.
		return !shadow && material.transparency() == Transparency.CRUMBLING ? DAMAGED : this;
	}

	/**
	 * Refines the role by the draw tag's kind: 5 blocks draw as terrain, 6 (spider eyes) as
	 * additive, 7 and 8 (translucent entities) as translucent.
	 */
	public PackRole forKind(int kind) {
		if (shadow) return this;
		return switch (kind) {
			// Kind 5 maps only SOLID and TRANSLUCENT; the other roles pass through.
			case 5 -> this == TRANSLUCENT ? TERRAIN_TRANSLUCENT : this == SOLID ? TERRAIN : this;
			case 6 -> ADDITIVE;
			// Translucent entity kinds change only SOLID; an already translucent role stays as it
			// is.
			case 7, 8 -> this == SOLID ? TRANSLUCENT : this;
			default -> this;
		};
	}
}
