/*
 * Runs the modern host with Iris and Sodium for three frames for each combination of device,
 * shader pack and drawing order, and checks the tagged report lines of jobs M15 to M24. Runs are
 * cached by those three values, so tests that share a combination share one process and its
 * stdout. Each check first selects exactly one line of a job by its leading text, then looks for
 * expected text in that line or parses numbers from it. The same expectations are mostly checked
 * on both devices.
 */
package example.crankshaft.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** M15-M21, M23, M24 with the example's packs (run/shaderpacks), Iris and Sodium, on OpenGL and Vulkan. */
class IrisJobsTest {
	/**
	 * Stdout per combination. The key concatenates the three values, e.g. "openglexamplefalse", or
	 * "openglnullfalse" when no pack is set.
	 */
	private static final Map<String, String> RUNS = new HashMap<>();
	/**
	 * Three integer groups after "cubes"; m18 compares the whole match, not the single groups.
	 */
	private static final Pattern CUBES = Pattern.compile("cubes (\\d+) (\\d+) (\\d+)");

	/**
	 * Only set values become -D properties: a null pack adds no iris.shaderpack, and a false
	 * reverse adds no example.reverse. "--frames 3" overrides ModernHost's default of two frames.
	 */
	private static String run(String device, String pack, boolean reverse) throws Exception {
		String key = device + pack + reverse;
		if (!RUNS.containsKey(key)) {
			var properties = new ArrayList<String>();
			if (pack != null) {
				properties.add("-Diris.shaderpack=" + pack);
			}
			if (reverse) {
				properties.add("-Dexample.reverse=true");
			}
			RUNS.put(key, ModernHost.run(properties, "--device", device, "--frames", "3", "--mods", "iris,sodium"));
		}
		return RUNS.get(key);
	}

	/**
	 * Keeps the job's lines whose text after the tag begins with start. An empty start matches
	 * every line of the job, so the job must then print exactly one line.
	 */
	private static String line(String out, String job, String start) {
		var lines = ModernHost.lines(out, job).stream().filter(line -> line.startsWith("[" + job + "] " + start)).toList();
		assertEquals(1, lines.size(), out);
		return lines.getFirst();
	}

	/**
	 * A substring check; a failure shows the selected line.
	 */
	private static void has(String out, String job, String start, String expected) {
		var line = line(out, job, start);
		assertTrue(line.contains(expected), line);
	}

	@Test
	void m15BackendsWithAndWithoutPack() throws Exception {
		String ids = "iris_instancing priority 490, iris_indirect priority 890, iris_vk_indirect priority 1890, chosen ";
		// The expected text ends before the closing parenthesis, so whatever follows the pack name
		// is not checked.
		has(run("opengl", "example", false), "M15", "", ids + "flywheel:iris_indirect (pack example");
		has(run("vulkan", "example", false), "M15", "", ids + "flywheel:iris_vk_indirect (pack example, Vulkan true, VkCaps.GPU_INSTANCE_CULL true)");
		// The same cached run without a pack serves both this check and the M16 check below.
		has(run("opengl", null, false), "M15", "", ids + "flywheel:indirect (pack null");
		has(run("opengl", null, false), "M16", "", "no pack in use");
	}

	@Test
	void m16InstancesAndCrumblingInPackGbuffers() throws Exception {
		for (var device : new String[] {"opengl", "vulkan"}) {
			has(run(device, "example", false), "M16", "engine", "engine failed false; colortex0 under the crate 208 48 48 at [544, 153], under the lamp 48 208 48 then breaking 24 104 24");
		}
		// Group 1 is the applied count, and groups 2 and 3 are shadowtex0 under the crate and at
		// the top.
		var shadow = Pattern.compile("applied \\(OpenGL\\): (\\d+); shadowtex0 under the crate (\\S+) .*top at (\\S+),").matcher(line(run("opengl", "example", false), "M16", "guest shadow"));
		// At least one application is required, and the two shadow depths must differ by less than
		// 0.01.
		assertTrue(shadow.find() && Integer.parseInt(shadow.group(1)) > 0 && Math.abs(Float.parseFloat(shadow.group(2)) - Float.parseFloat(shadow.group(3))) < 0.01F, shadow.toString());
	}

	/** The pack's programs discard below the alpha test they are given; a single-channel albedo gets the glyph patch in the frame's program. */
	@Test
	void m16CutoutAndM23GlyphAlbedoInTheFrame() throws Exception {
		for (var device : new String[] {"opengl", "vulkan"}) {
			has(run(device, "example", false), "M16", "cutout", "colortex0 opaque half 224 192 48 at [642, 137], transparent half 109 170 69 at [625, 137]");
			// The whole M23 line list is compared, so both the count and the order of the lines
			// matter.
			assertEquals(List.of("[M23] the single-channel cube's program as the frame compiled it: [vec4 _flw_glyphAlbedo(vec4 sampled) {, "
					+ "gl_FragData[0] = color * _flw_glyphAlbedo(texture(gtexture, texcoord));]",
					"[M23] shader already naming the helper: java.lang.IllegalStateException: Glyph albedo helper name collision"), ModernHost.lines(run(device, "example", false), "M23"));
		}
	}

	@Test
	void m17IndirectCountsReadBack() throws Exception {
		for (var device : new String[] {"opengl", "vulkan"}) {
			has(run(device, "example", false), "M17", "", "read back [1, 1, 2, 2] for 4 draws");
		}
	}

	/** Through the program's join, both orders give the same pixel (seen 156 105 146 on both devices). */
	@Test
	void m18ForwardOitBothOrders() throws Exception {
		for (var device : new String[] {"opengl", "vulkan"}) {
			// The same combination runs once in each order, and each run must print one matching
			// M18 line.
			var forward = CUBES.matcher(line(run(device, "example", false), "M18", "flywheel$renderTranslucent joined by [handler"));
			var reverse = CUBES.matcher(line(run(device, "example", true), "M18", "flywheel$renderTranslucent joined by [handler"));
			assertTrue(forward.find() && reverse.find());
			// Comparing the full "cubes a b c" text requires all three numbers to match.
			assertEquals(forward.group(), reverse.group());
		}
	}

	@Test
	void m19TerrainInPackGbuffer() throws Exception {
		for (var device : new String[] {"opengl", "vulkan"}) {
			has(run(device, "example", false), "M19", "", "on the ground 51 102 153 at [609, 188]; terrain draw counts read back: 4 draws in 4 regions");
		}
	}

	@Test
	void m20DeferredReplay() throws Exception {
		// Each deferred pack runs on one device, sundial on OpenGL and seus on Vulkan, and both
		// must give the same pixel.
		has(run("opengl", "sundial", false), "M20", "", "deferred profile SUNDIAL, replay fallback flags 0, layer bound 4; main pixel under the 2 translucent cubes 180 118 123");
		has(run("vulkan", "seus", false), "M20", "", "deferred profile SEUS, replay fallback flags 0, layer bound 4; main pixel under the 2 translucent cubes 180 118 123");
		has(run("opengl", "example", false), "M20", "", "deferred profile null, no replay");
	}

	@Test
	void m21MaxForTheOitRange() throws Exception {
		var line = line(run("opengl", "example", false), "M21", "GL_BLEND_EQUATION_RGB");
		// The line must name _depth_range_ and show =0x8008, and =0x8006 must appear nowhere in
		// it.
		assertTrue(line.contains("_depth_range_") && line.contains("=0x8008") && !line.contains("=0x8006"), line);
	}

	@Test
	void m24RegularCompileWins() throws Exception {
		has(run("opengl", "example", false), "M24", "", "GuestPipelines.compiled null, so the regular compile wins: GlRenderPipeline");
		// On Vulkan the line must also come from flywheel$guestPipeline and name
		// FrontendRenderPipeline.
		has(run("vulkan", "example", false), "M24", "", "flywheel$guestPipeline]: GuestPipelines.compiled null, so the regular compile wins: FrontendRenderPipeline");
	}

	/** A pack without gbuffers or shadow programs: the engine's own fallback. */
	@Test
	void packWithoutProgramsFallsBack() throws Exception {
		// Only the engine line is checked, and it must report a failed engine.
		has(run("opengl", "bare", false), "M16", "engine", "engine failed true");
	}
}
