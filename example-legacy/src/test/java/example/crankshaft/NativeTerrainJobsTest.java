package example.crankshaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The terrain mods' jobs, run in the example host: native chunk OIT for Nothirium, the Sodium
 * ports and Celeritas (L18) and Nothirium's translucent terrain captured for a shader pack (L19).
 */
class NativeTerrainJobsTest {
	/**
	 * Matches both report forms: the "TRANSLUCENT n issued" one and the "translucent chunk draws:
	 * n issued" one.
	 */
	private static final Pattern CHUNK_DRAWS = Pattern.compile("(?:TRANSLUCENT |translucent chunk draws: )(\\d+) issued / (\\d+) primitives on GL");

	/**
	 * L18: without a shader pack the instancing backend draws, and its order-independent glass cube
	 * makes native chunk OIT needed. The translucent layer draw becomes a plan that the OIT pass
	 * replays once per phase (3 frames x 3 phases), each time through CrankShaft's draw wrap merged
	 * into the mod's renderer, and the composite puts the pane and the glass over it on screen.
	 * Celeritas has no draw wrap in this program, only the program cleanup: its plan is replayed
	 * all the same, with its own program.
	 */
	@Test
	void nativeChunkOitReplaysTerrainModDrawsInTheOitPass() throws Exception {
		Map<String, String> wraps = Map.of(
				"nothirium", "nothirium's ChunkRendererGL20: [NativeGL20DrawMixin, NativeTerrainCaptureMixin]",
				"vintagium", "sodium's MultidrawChunkRenderBackend: [NativeMultidrawMixin]",
				"celeritas", "celeritas's GlProgram: [NativeProgramCleanupMixin]");
		for (String mod : List.of("nothirium", "vintagium", "celeritas")) {
			String out = ExampleHost.run("--mods", mod);
			List<String> lines = ExampleHost.lines(out, "L18");
			assertTrue(lines.contains("[L18] CrankShaft mixins merged into " + wraps.get(mod)), out);
			// 9 layer draws (3 frames x 3 phases), each with OIT needed and a plan open.
			assertTrue(lines.contains("[L18] translucent terrain layer drawn 9 times: native chunk OIT needed 9, plan open 9; "
					+ "backend flywheel:instancing"), out);
			// Vintagium reports under "sodium", the group name TerrainJobsReporter uses for the
			// Sodium ports.
			Matcher draws = match(lines, "[L18] " + (mod.equals("vintagium") ? "sodium" : mod) + " chunk draws:", out);
			// Every translucent chunk draw issued must reach GL as primitives.
			assertEquals(draws.group(1), draws.group(2), mod + ": translucent chunk draws issued and drawn\n" + out);
			// The pixel checks run for Nothirium and Vintagium only.
			if (!mod.equals("celeritas")) {
				Matcher pixels = Pattern.compile("sky (rgb [\\d ]+), pane at \\S+ \\S+ \\S+ (rgb [\\d ]+), glass cube over the pane at \\S+ \\S+ \\S+ (rgb [\\d ]+)$")
						.matcher(lines.stream().filter(line -> line.startsWith("[L18] last frame's pixels:")).findFirst().orElse(""));
				assertTrue(pixels.find(), out);
				// The sky and pane samples must differ, then the pane and glass samples must
				// differ.
				assertNotEquals(pixels.group(1), pixels.group(2), "the pane composited over the sky\n" + out);
				assertNotEquals(pixels.group(2), pixels.group(3), "the glass cube over the pane\n" + out);
			}
		}
	}

	/**
	 * L19: under the ausm pack, Nothirium's translucent chunk draws are captured instead of drawn
	 * (no primitive of theirs reaches GL) in every translucent layer pass, and the guest draws the
	 * captured ranges from Nothirium's pool buffer (whole quads of 28-byte vertices uploaded).
	 */
	@Test
	void nothiriumTranslucentTerrainIsCapturedForThePack() throws Exception {
		String out = ExampleHost.run("--mods", "ausm,nothirium", "--shaderpack", "example");
		List<String> lines = ExampleHost.lines(out, "L19");
		Matcher draws = match(lines, "[L19] nothirium translucent chunk draws:", out);
		assertTrue(Integer.parseInt(draws.group(1)) > 0, out);
		// 0 primitives: Nothirium's own translucent draws never reach GL.
		assertEquals("0", draws.group(2), "primitives Nothirium drew itself\n" + out);
		Matcher capture = Pattern.compile("layer drawn (\\d+) times: nothirium draws captured (\\d+); guest terrain (\\d+) batches submitted, (\\d+) bytes uploaded")
				.matcher(lines.stream().filter(line -> line.contains("captured")).findFirst().orElse(""));
		assertTrue(capture.find(), out);
		// Every translucent layer pass must have been captured.
		assertEquals(capture.group(1), capture.group(2), "translucent layer passes captured\n" + out);
		assertTrue(Integer.parseInt(capture.group(3)) > 0, out);
		int bytes = Integer.parseInt(capture.group(4));
		// Uploads come in whole quads: 4 vertices x 28 bytes = 112 bytes, the same layout as the
		// pane quad.
		assertTrue(bytes > 0 && bytes % (4 * 28) == 0, out);
	}

	private static Matcher match(List<String> lines, String prefix, String out) {
		// Fails with the whole run's output when no line has the prefix.
		String line = lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(out));
		Matcher matcher = CHUNK_DRAWS.matcher(line);
		assertTrue(matcher.find(), line);
		return matcher;
	}
}
