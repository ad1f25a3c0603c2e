// Stand-in for OptiFine 1.12.2's ProgramStage: the pass a shader program belongs to.
package net.optifine.shaders;

/**
 * OptiFine's enum also has a DEFERRED stage.
 */
public enum ProgramStage {
	NONE,
	SHADOW,
	GBUFFERS,
	COMPOSITE
}
