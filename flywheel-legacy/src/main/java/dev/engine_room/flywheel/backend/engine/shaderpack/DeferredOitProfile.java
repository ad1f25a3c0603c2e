/*
 * Decides whether a guest shader pack gets deferred transparency replay, and with which profile.
 * The bundled JSON recipes are parsed once, when the enum initialises. select returns null to keep
 * native rendering when the pack authors its own OIT, the property is off, no recipe matches,
 * OpenGL 4.5 with DSA is missing, or the recipe's sources are not accepted. Otherwise it pairs the
 * recipe with the profile that recipe names.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.gl.GlCompat;

import java.io.IOException;
import java.util.List;

enum DeferredOitProfile {
	SUNDIAL,
	ITERATION,
	SEUS,
	SEUS_HRR3;

	private static final List<JsonObject> RECIPES = List.of("sundial", "iteration", "seus_hrr3", "seus_hrr21", "seus_gfme").stream()
			.map(name -> JsonParser.parseString(DeferredReplayShaders.resource("recipes/" + name + ".json")).getAsJsonObject()).toList();

	static record Checked(DeferredOitProfile profile, JsonObject recipe) {
	}

	/** Selects a deferred profile for the pack, or {@code null} to keep native rendering. */
	static Checked select(GuestShaderPack pack, boolean authoredOit) throws IOException {
		// The property defaults to true, so only an explicit value other than a case-insensitive
		// "true" disables replay.
		if (authoredOit || !Boolean.parseBoolean(System.getProperty("flw.shaderpack.oit.deferred", "true"))) {
			return null;
		}
		JsonObject recipe = GuestPackPatches.select(pack, RECIPES);
		if (recipe == null) {
			return null;
		}
		if (!GlCompat.SUPPORTS_DSA || !GlCompat.CAPABILITIES.OpenGL45) {
			FlwBackend.LOGGER.info("Deferred material replay requires OpenGL 4.5; preserving native rendering");
			return null;
		}
		JsonObject deferred = recipe.getAsJsonObject("deferred");
		if (!GuestPackPatches.accepts(pack, deferred.getAsJsonObject("sources"))) {
			FlwBackend.LOGGER.warn("Unvalidated deferred material sources for {}; preserving native rendering", recipe.get("name").getAsString());
			return null;
		}
		// valueOf throws IllegalArgumentException when the profile string matches no constant
		// exactly.
		return new Checked(DeferredOitProfile.valueOf(deferred.get("profile").getAsString()), recipe);
	}

	DeferredOitAdapter adapter() {
		return switch (this) {
			case SUNDIAL -> SundialDeferredAdapter.INSTANCE;
			case ITERATION -> IterationDeferredAdapter.INSTANCE;
			case SEUS -> SeusDeferredAdapter.STANDARD;
			case SEUS_HRR3 -> SeusDeferredAdapter.MOTION;
		};
	}
}
