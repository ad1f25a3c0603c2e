/*
 * Attaches three values to Iris's ProgramSet, each computed once when its constructor returns: the
 * contract-program sources, whether a glint program exists, and the deferred profile. The
 * PackPrograms getters return them unchanged. The constructor's shaders directory supplies
 * shaders.properties, and its properties supply the OIT switches.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import dev.engine_room.flywheel.iris.compile.ContractProgram;
import dev.engine_room.flywheel.iris.compile.patches.DeferredOitProfile;
import dev.engine_room.flywheel.iris.experimental.PackPrograms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reads the contract programs, the glint program and the deferred profile once the pack's
 * programs are read. The profile is recognised by the pack's shaders.properties (Sundial, SEUS
 * HRR 3, other SEUS, Iteration); a pack enabling forward OIT keeps its own rendering.
 */
@Mixin(ProgramSet.class)
abstract class ExperimentalPackProgramsMixin implements PackPrograms {
	/**
	 * A program gets an entry only when it or some program along its base chain has a source, so
	 * contractSource returns null for the rest.
	 */
	@Unique
	private final Map<ContractProgram, ProgramSource> flywheel$contracts = new EnumMap<>(ContractProgram.class);
	@Unique
	private @Nullable DeferredOitProfile flywheel$deferred;
	@Unique
	private boolean flywheel$glint;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void flywheel$readPack(Path shaders, Properties properties, CallbackInfo ci) {
		var self = (ProgramSet) (Object) this;
		// Walks from the program through its bases and stops at the first source found, so the
		// nearest one wins. If the program's own source is absent but its base has one, the base's
		// source is stored under the program.
		for (var program : ContractProgram.values())
			for (var current = program; current != null && !flywheel$contracts.containsKey(program); current = current.base)
				self.get(current.sourceName).ifPresent(source -> flywheel$contracts.put(program, source));
		flywheel$glint = self.get("gbuffers_armor_glint").isPresent();
		String text;
		try {
			var file = shaders.resolve("shaders.properties");
			// A missing file gives empty text, which matches no marker, so no profile is chosen.
			text = Files.isRegularFile(file) ? Files.readString(file) : "";
		} catch (IOException e) {
			text = "";
		}
		// oit.gbuffers takes precedence over oit, and parseBoolean accepts only "true", ignoring
		// case. For example, oit.gbuffers=false together with oit=true gives false.
		var forward = Boolean.parseBoolean(properties.getProperty("oit.gbuffers", properties.getProperty("oit", "")).strip());
		// Forward OIT wins over everything. The markers are then tested in a fixed order, so a
		// file holding several of them takes the earliest. The family marker also needs one of its
		// version markers, otherwise the result is null.
		flywheel$deferred = forward ? null : text.contains("Sundial") ? DeferredOitProfile.SUNDIAL : text.contains("Iteration") ? DeferredOitProfile.ITERATION
				: !text.contains("SEUS") ? null : text.contains("HRR 3") ? DeferredOitProfile.SEUS_HRR3
				: text.contains("HRR 2.1") || text.contains("GFME") ? DeferredOitProfile.SEUS : null;
	}

	@Override
	public @Nullable DeferredOitProfile flywheel$deferredOit() {
		return flywheel$deferred;
	}

	@Override
	public @Nullable ProgramSource flywheel$contractSource(ContractProgram program) {
		return flywheel$contracts.get(program);
	}

	@Override
	public boolean flywheel$nativeGlint() {
		return flywheel$glint;
	}
}
