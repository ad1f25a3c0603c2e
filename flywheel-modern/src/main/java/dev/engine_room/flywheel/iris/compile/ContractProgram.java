package dev.engine_room.flywheel.iris.compile;

import org.jspecify.annotations.Nullable;

/**
 * The programs a pack may author for Flywheel's draws, each read from its file stem and falling
 * back to its base when the pack lacks it.
 */
public enum ContractProgram {
	/**
	 * GBUFFERS and SHADOW have no base; every other program falls back to one of these two.
	 */
	GBUFFERS("clrwl_gbuffers", null),
	GBUFFERS_BLOCK("clrwl_gbuffers_block", GBUFFERS),
	GBUFFERS_ENTITIES("clrwl_gbuffers_entities", GBUFFERS),
	GBUFFERS_ADDITIVE("clrwl_gbuffers_additive", GBUFFERS),
	GBUFFERS_TRANSLUCENT("clrwl_gbuffers_translucent", GBUFFERS),
	GBUFFERS_DAMAGEDBLOCK("clrwl_gbuffers_damagedblock", GBUFFERS),
	SHADOW("clrwl_shadow", null),
	SHADOW_TRANSLUCENT("clrwl_shadow_translucent", SHADOW);

	public final String sourceName;
	public final @Nullable ContractProgram base;

	ContractProgram(String sourceName, @Nullable ContractProgram base) {
		this.sourceName = sourceName;
		this.base = base;
	}

	/**
	 * The program read from the file stem, null when the name is no contract program's.
	 */
	public static @Nullable ContractProgram byName(String name) {
		for (var program : values()) if (program.sourceName.equals(name)) return program;
		return null;
	}

	static ContractProgram of(ProgramKey key) {
		// Exhaustive over the roles, so a new role must be mapped here. This mapping never chooses
		// GBUFFERS_ENTITIES.
		return switch (key.role()) {
			case SHADOW -> key.translucent() ? SHADOW_TRANSLUCENT : SHADOW;
			case TERRAIN, SOLID -> GBUFFERS_BLOCK;
			case TERRAIN_TRANSLUCENT, TRANSLUCENT -> GBUFFERS_TRANSLUCENT;
			case DAMAGED -> GBUFFERS_DAMAGEDBLOCK;
			case ADDITIVE -> GBUFFERS_ADDITIVE;
		};
	}
}
