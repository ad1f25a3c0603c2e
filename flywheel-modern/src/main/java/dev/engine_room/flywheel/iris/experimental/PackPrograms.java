package dev.engine_room.flywheel.iris.experimental;

import dev.engine_room.flywheel.iris.compile.ContractProgram;
import dev.engine_room.flywheel.iris.compile.patches.DeferredOitProfile;

import net.irisshaders.iris.shaderpack.programs.ProgramSource;

import org.jspecify.annotations.Nullable;

/**
 * What Flywheel reads from a pack's program set, worked out when Iris loads the pack.
 */
public interface PackPrograms {
	/**
	 * The deferred replay profile of a known pack, null to keep the pack's own rendering.
	 */
	@Nullable DeferredOitProfile flywheel$deferredOit();

	/**
	 * The pack's source of the contract program or of its nearest base, null when it has none.
	 */
	@Nullable ProgramSource flywheel$contractSource(ContractProgram program);

	/**
	 * Whether the pack draws the enchantment glint with its own program (gbuffers_armor_glint).
	 */
	boolean flywheel$nativeGlint();
}
