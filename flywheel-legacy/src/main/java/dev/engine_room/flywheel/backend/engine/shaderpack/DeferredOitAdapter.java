/*
 * Interface for a deferred order-independent transparency integration: it stages patches into a
 * pack, transforms stage sources, validates targets and builds a replay plan. The defaults mean no
 * light capture, the standard clear shader, and binding points 0, 1 and 2, which
 * DeferredCaptureClear reads through its adapter constructor.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

interface DeferredOitAdapter {
	ContractPatches.Plan stage(GuestShaderPack pack, Map<String, String> originals, JsonObject recipe) throws IOException;

	String transform(String name, String source, int stage);

	void validate(DeferredReplayTargets targets);

	DeferredReplayPlan replayPlan(DeferredReplayTargets targets, List<DeferredReplayPass> passes);

	default boolean capturesLights() {
		return false;
	}

	default String clearShader() {
		return "layer_clear.comp";
	}

	/**
	 * Overriding only capturesLights also adds binding 5 here.
	 */
	default int[] captureBindings() {
		return capturesLights() ? new int[]{0, 1, 2, 5} : new int[]{0, 1, 2};
	}
}
