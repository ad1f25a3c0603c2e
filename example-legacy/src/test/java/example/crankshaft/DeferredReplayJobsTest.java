package example.crankshaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The deferred replay jobs run from the example host on the packs made for them under
 * run/shaderpacks: seus-like (SEUS GFME layout, OptiFine), sundial-like (Sundial layout, ausm) and
 * iteration-like (Iteration layout, ausm). Each pack's water covers the same pixels from both render
 * chunks, so every covered pixel holds two translucent layers. The replay recipes accept these packs
 * by the fingerprint of their deferred sources: editing those files needs the recipe's fingerprint
 * updated.
 */
class DeferredReplayJobsTest {
	/**
	 * The cache is shared across tests and guarded by the synchronized run. A run that throws is
	 * not stored, so the next test tries it again.
	 */
	private static final Map<String, String> RUNS = new HashMap<>();

	/** One run per host and pack, shared by the tests; four frames, so the last replays a settled capture. */
	private static synchronized String run(String mods, String pack) throws Exception {
		String key = mods + " " + pack;
		if (!RUNS.containsKey(key)) {
			// Four frames are requested, and the L14 and L17 lines report frame 3.
			RUNS.put(key, ExampleHost.run("--mods", mods, "--shaderpack", pack, "--frames", "4"));
		}
		return RUNS.get(key);
	}

	/** L13: each pack selects its profile and is staged, and its compile-time patches reach the linked programs. */
	@Test
	void stagesPlansAndPatchesSources() throws Exception {
		// seus-like is checked line for line. The other packs are only checked by prefix and
		// suffix, because part of their plan line varies.
		String seus = run("optifine", "seus-like");
		assertEquals(List.of(
				"[L13] pack seus-like plan: profile SEUS, 18 resources, bufferObject lines 0",
				"[L13] patches: capture [gbuffers_water], layer guard [composite, composite1, composite2, composite3, composite4], header [], unpatched [final]"),
				ExampleHost.lines(seus, "L13"), seus);
		String sundial = run("ausm", "sundial-like");
		List<String> lines = ExampleHost.lines(sundial, "L13");
		// The line count is asserted separately, since the prefix checks below would accept extra
		// lines.
		assertEquals(2, lines.size(), sundial);
		assertTrue(lines.get(0).startsWith("[L13] pack sundial-like plan: profile SUNDIAL, ") && lines.get(0).endsWith(" bufferObject lines 4"), lines.get(0));
		assertTrue(lines.get(1).startsWith("[L13] patches: capture [gbuffers_water], layer guard [composite1, composite2, composite3, composite6], header [composite], "), lines.get(1));
		String iteration = run("ausm", "iteration-like");
		lines = ExampleHost.lines(iteration, "L13");
		assertEquals(2, lines.size(), iteration);
		assertTrue(lines.get(0).startsWith("[L13] pack iteration-like plan: profile ITERATION, ") && lines.get(0).endsWith(" bufferObject lines 6"), lines.get(0));
		assertTrue(lines.get(1).startsWith("[L13] patches: capture [gbuffers_water], layer guard [composite5], header [composite1, composite2, composite50, composite51], "), lines.get(1));
	}

	/** L14: OptiFine's composites run under the replay; the two captured layers are read back and the far one replayed. */
	@Test
	void replaysLayersOnOptifineComposites() throws Exception {
		String out = run("optifine", "seus-like");
		// The exact line: both captured layers are read back, only the far one is replayed, and
		// there is no fallback.
		assertEquals(List.of("[L14] frame 3: composites under replay true, far layers replayed 1, layers read back 2, nodes 525312, fallback 0"),
				ExampleHost.lines(out, "L14"), out);
	}

	/** L17: ausm's composite array runs through the replay; the two captured layers are read back and the far one replayed. */
	@Test
	void replaysLayersOnAusmComposites() throws Exception {
		String out = run("ausm", "sundial-like");
		assertEquals(List.of("[L17] frame 3: composites under replay true, far layers replayed 1, layers read back 2, nodes 525312, fallback 0"),
				ExampleHost.lines(out, "L17"), out);
	}
}
