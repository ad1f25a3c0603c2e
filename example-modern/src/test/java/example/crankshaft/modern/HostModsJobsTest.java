/*
 * Starts the modern host twice, on OpenGL with Sodium and Distant Horizons and on Vulkan with
 * Sodium and NeoForge, then checks the tagged report lines of jobs M7 to M11 in the stored stdout.
 * A separate start with Voxy is expected to fail. The tests only read the two outputs, so both
 * processes run once before any test.
 */
package example.crankshaft.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** M7-M11: Sodium, Distant Horizons, Voxy and NeoForge present (HostModsReporter). */
class HostModsJobsTest {
	/**
	 * The two runs' stdout, set once in run() and only read afterwards.
	 */
	private static String gl;
	private static String vulkan;

	/**
	 * A static BeforeAll method runs once for the class; if a start fails, every test fails with
	 * it.
	 */
	@BeforeAll
	static void run() throws Exception {
		gl = ModernHost.run("--device", "opengl", "--mods", "sodium,distanthorizons");
		vulkan = ModernHost.run("--device", "vulkan", "--mods", "sodium,neoforge");
	}

	/**
	 * Requires exactly one line tagged with the job and returns a matcher that find() has already
	 * advanced, so callers read groups directly. Zero lines or two lines fail, with the list in
	 * the message.
	 */
	private static Matcher line(String out, String job, String regex) {
		List<String> lines = ModernHost.lines(out, job);
		assertEquals(1, lines.size(), job + " " + lines);
		Matcher matcher = Pattern.compile(regex).matcher(lines.get(0));
		assertTrue(matcher.find(), lines.get(0));
		return matcher;
	}

	@Test
	void m7SodiumDrawsItsOwnTerrainWithTheGateOff() {
		// Both devices must meet the same pattern; its fixed tail demands that nothing was skipped
		// as drawn by the engine.
		for (String out : List.of(gl, vulkan)) {
			Matcher m = line(out, "M7", "GuestTerrainGate.enabled false .*renderGroup OPAQUE (\\d+) TRANSLUCENT (\\d+), Sodium's drawChunkLayer OPAQUE (\\d+) TRANSLUCENT (\\d+), skipped as drawn by the engine OPAQUE 0 TRANSLUCENT 0");
			// Groups 3 and 4 are the drawChunkLayer counts, and both must be positive: OPAQUE 12
			// TRANSLUCENT 3 passes, while TRANSLUCENT 0 fails.
			assertTrue(Integer.parseInt(m.group(3)) > 0 && Integer.parseInt(m.group(4)) > 0, m.group());
		}
	}

	@Test
	void m8LodDepthInMainDepthAtLodOnlyPixel() {
		// The class [0-9.E-] also admits exponent forms such as 9.5E-4, which Float.parseFloat
		// reads.
		Matcher m = line(gl, "M8", "its depth in the game's projection ([0-9.E-]+); main depth after LodDepthPass ([0-9.E-]+)");
		float lod = Float.parseFloat(m.group(1));
		assertTrue(lod > 0.0F, m.group());
		// The LoD depth must be positive and must match main depth within 1.0E-4.
		assertEquals(lod, Float.parseFloat(m.group(2)), 1.0E-4F, m.group());
	}

	@Test
	void m9FadeMask() {
		line(gl, "M9", "R32_FLOAT: LoD-only pixel 1\\.0, terrain in front \\(grass .*\\) 0\\.0; DH's fade renderer sampled it in place of the depth: true$");
	}

	@Test
	void m10LodSurfaces() {
		List<String> lines = ModernHost.lines(gl, "M10");
		assertEquals(2, lines.size(), lines.toString());
		// %1$d and %2$d reuse the first and second arguments, so pond.formatted(1, 4) gives [1, 1,
		// 4, 4, 1, 1, 4, 4, 4, 4, ...].
		String pond = "[%1$d, %1$d, %2$d, %2$d, %1$d, %1$d, %2$d, %2$d, %2$d, %2$d, %2$d, %2$d, %2$d, %2$d, %2$d, %2$d]";
		String edge = "[MIN, MIN, %1$d, %1$d, MIN, MIN, %1$d, %1$d, MIN, MIN, %1$d, %1$d, MIN, MIN, %1$d, %1$d]";
		// The first M10 line carries distance 1024 with values 1 and 4; the second carries
		// VoxyCompat.distance 0 with values 2 and 5.
		assertTrue(lines.get(0).contains("distance 1024,") && lines.get(0).contains(pond.formatted(1, 4)) && lines.get(0).contains(edge.formatted(4)), lines.get(0));
		assertTrue(lines.get(1).contains("VoxyCompat.distance 0;") && lines.get(1).contains(pond.formatted(2, 5)) && lines.get(1).contains(edge.formatted(5)), lines.get(1));
	}

	@Test
	void m10VoxyPresentStopsTheStart() {
		// ModernHost.run turns a non-zero exit into an AssertionError that carries the output, so
		// the startup exception's text is searched in that message.
		AssertionError error = assertThrows(AssertionError.class, () -> ModernHost.run("--mods", "voxy"));
		assertTrue(error.getMessage().contains("IllegalStateException: CrankShaft 26.3 does not support Voxy until a Voxy build targets Renderpearl"));
	}

	@Test
	void m11GameSolidPassBindsTheMainTargetsStencilVariant() {
		// The expected text is joined from three strings; 0x\w+ accepts any handle value, and $
		// anchors the end of the line.
		line(vulkan, "M11", "main target depth D24_UNORM_S8_UINT \\(129\\), ClientHooks.getStencilFormat D24_UNORM_S8_UINT; the game's solid pass bound "
				+ "FrontendRenderPipeline\\[minecraft:pipeline/clear_main\\] variant 129 0x\\w+; FrontendRenderPipeline\\[sodium:pipeline/terrain/solid\\] variant 129 0x\\w+; "
				+ "FrontendRenderPipeline\\[minecraft:pipeline/solid_entity\\] variant 129 0x\\w+; a D32_SFLOAT pass \\(126, no stencil\\): Unsupported native stencil attachment format 126$");
		// The Vulkan run must also print exactly one M1 line, starting with this overlap pixel.
		line(vulkan, "M1", "overlap pixel 154 97 134,");
	}
}
