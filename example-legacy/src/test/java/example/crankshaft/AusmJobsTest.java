package example.crankshaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs L15 and L16: the example pack loaded by ausm, the example cubes drawn through ausm. */
class AusmJobsTest {
	private static String out;

	@BeforeAll
	static void run() throws Exception {
		// One run is shared by every test in the class.
		out = ExampleHost.run("--mods", "ausm", "--shaderpack", "example");
	}

	/** L15: the properties carry the pack's patch plan, ausm's compiler reads the overlay, its option scan sees the contract sources. */
	@Test
	void packOverlayPlanAndGuestOptions() {
		List<String> lines = ExampleHost.lines(out, "L15");
		Matcher plan = find(lines, "carry a patch plan: (\\d+) resources under shaders/");
		assertTrue(Integer.parseInt(plan.group(1)) > 0, plan.group());
		Matcher view = find(lines, "compiler pack view: AusmShaderPack, shaders/colorwheel.properties (\\d+) chars on disk, (\\d+) chars in the view");
		assertTrue(Integer.parseInt(view.group(1)) > 0, view.group());
		// The view must hold 0 chars, while the file on disk holds more than 0.
		assertEquals("0", view.group(2), view.group());
		find(lines, "from contract sources: \\[CLRWL_EXAMPLE_SHADE=1 \\[0, 1, 2\\] \\(shaders/clrwl_gbuffers\\.glsl\\)\\]");
	}

	/** L16: the cubes are in ausm's gbuffer depth and shadow map; visualized block entities and vanilla's translucent chunks stay out of its shadow pass. */
	@Test
	void instancesInGbuffersAndShadowMap() {
		List<String> lines = ExampleHost.lines(out, "L16");
		find(lines, "ausm guest drawing \\(GuestIndirectDrawManager\\): [1-9]\\d* instance batches, .* shadow contract drawn: true");
		find(lines, "example cubes in ausm gbuffers: 4 of 4, in ausm shadow map: 4 of 4");
		find(lines, "example \\(visualized\\) kept: 0 of 2");
		Matcher terrain = find(lines, "shadowtex1 \\(opaque\\) depth ([0-9.]+), shadowtex0 depth ([0-9.]+) .* in the shadow pass: (\\d+)");
		// shadowtex0 must be nearer than shadowtex1 at the sampled point, so something sits in
		// front of the opaque depth there.
		assertTrue(Float.parseFloat(terrain.group(2)) < Float.parseFloat(terrain.group(1)), terrain.group());
		// No vanilla translucent chunk draw may happen in the shadow pass. This count comes from
		// AusmShadowChunksMixin.
		assertEquals("0", terrain.group(3), terrain.group());
	}

	/** L10 under ausm: block-entity and entity tags; with the pack's block-entity shadows off, only the entities' cubes cast. */
	@Test
	void blockEntityTagsAndShadows() throws Exception {
		find(ExampleHost.lines(out, "L10"), "pack identity tags uploaded with draws: \\{kind 1 id 10=1, kind 2 id 20=2}");
		// This works on a copy, so the shared run dir is not changed for other runs.
		Path dir = ExampleHost.copyRunDir(Files.createTempDirectory("ausm-jobs"));
		// APPEND keeps the pack's existing properties and adds the override after them.
		Files.writeString(dir.resolve("shaderpacks/example/shaders/shaders.properties"), "shadowBlockEntities=false\n", StandardOpenOption.APPEND);
		List<String> lines = ExampleHost.lines(ExampleHost.run("--mods", "ausm", "--shaderpack", "example", "--gameDir", dir.toString()), "L16");
		find(lines, "in ausm shadow map: 2 of 4");
		// The backreference requires the cube's depth to equal its top value.
		find(lines, "cube \\(6\\.5, 4\\.5, -12\\.0\\): .* depth ([0-9.]+) \\(top \\1\\)");
		find(lines, "cube \\(5\\.5, 6\\.5, -15\\.5\\): .* depth 1\\.00000 \\(top 0");
	}

	/**
	 * Returns the matcher of the first line that matches. It fails with every line listed when
	 * none matches.
	 */
	private static Matcher find(List<String> lines, String regex) {
		Pattern pattern = Pattern.compile(regex);
		for (String line : lines) {
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				return matcher;
			}
		}
		throw new AssertionError("No line matches " + regex + " in " + lines);
	}
}
