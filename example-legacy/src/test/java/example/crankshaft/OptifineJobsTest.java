package example.crankshaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The OptiFine guest jobs L5-L12, each from the example host ({@code --mods optifine --shaderpack
 * example}) and the lines {@link OptifineJobsReporter} prints. Runs that change the example get a
 * copy of the game dir: the reporter's options (a translucent glass cube, its instance type's
 * shaders, a pack reload) and files added to the copied pack.
 */
class OptifineJobsTest {
	/**
	 * The three runs are cached for the whole test class, so each host launch happens at most
	 * once. The getters are synchronized so that tests running in parallel share one run.
	 */
	private static String plain;
	private static String extended;
	private static String fallback;

	/** The example as it is. */
	private static synchronized String plain() throws IOException, InterruptedException {
		if (plain == null) {
			plain = ExampleHost.run("--mods", "optifine", "--shaderpack", "example", "--frames", "3");
		}
		return plain;
	}

	/**
	 * The glass cube and an opaque one behind the example entity cube, and added to the pack: entity
	 * ids, a translucent contract program (a copy of clrwl_gbuffers, which the pack's
	 * colorwheel.properties gives a blend), a vec3 at_tangent input of the contract's vertex stage
	 * and a shadow contract geometry stage.
	 */
	private static synchronized String extended() throws IOException, InterruptedException {
		if (extended == null) {
			extended = extended("TRANSLUCENT,OPAQUE");
		}
		return extended;
	}

	/**
	 * This overload is not cached: each call copies the game dir and starts the host, so the
	 * additive variant in sharedOit gets a run of its own.
	 */
	private static String extended(String glassTransparency) throws IOException, InterruptedException {
		Path dir = copy("glassCube=true\nglassTransparency=" + glassTransparency + "\n");
		Path shaders = dir.resolve("shaderpacks/example/shaders");
		Files.writeString(shaders.resolve("entity.properties"), "entity.42=example:glass_cube\n");
		Path vertex = shaders.resolve("clrwl_gbuffers.vsh");
		// The new input is read in the vertex stage so it becomes part of the program. Multiplying
		// it by 0.0 leaves the position exactly as ftransform() gives it.
		Files.writeString(vertex, Files.readString(vertex).replace("void main() {", "attribute vec3 at_tangent;\n\nvoid main() {")
				.replace("ftransform();", "ftransform() + vec4(at_tangent * 0.0, 0.0);"));
		// The copies are made after the edit above, so the translucent program carries the
		// at_tangent input too.
		for (String stage : List.of(".vsh", ".fsh")) {
			Files.copy(shaders.resolve("clrwl_gbuffers" + stage), shaders.resolve("clrwl_gbuffers_translucent" + stage));
		}
		// A pass-through geometry stage: each of the triangle's 3 vertices is emitted unchanged,
		// after clrwl_setVertexOut(i) for that vertex.
		Files.writeString(shaders.resolve("clrwl_shadow.gsh"), """
				#version 150 compatibility
				layout(triangles) in;
				layout(triangle_strip, max_vertices = 3) out;

				void main() {
				    for (int i = 0; i < 3; i++) {
				        clrwl_setVertexOut(i);
				        gl_Position = gl_in[i].gl_Position;
				        EmitVertex();
				    }
				    EndPrimitive();
				}
				""");
		// This variant runs four frames; the plain run uses three.
		return run(dir, "4");
	}

	/**
	 * The glass cube's instance type names a cull shader the mod does not ship, so the indirect
	 * draw manager fails; the player picks the pack again after frame 1. An example tile entity's
	 * block is being broken.
	 */
	private static synchronized String fallback() throws IOException, InterruptedException {
		if (fallback == null) {
			// reloadShaderPackAtFrame=1 produces the "frame 1 shader pack reloaded" L5 line.
			// breakingStage=5 gives L9 its crumbling draws.
			Path dir = copy("glassCube=true\nglassCullShader=example:instance/missing_cull.glsl\nreloadShaderPackAtFrame=1\nbreakingStage=5\n");
			// Entity id 42 is the "kind 2 id 42" tag that instancedDrawing looks for.
			Files.writeString(dir.resolve("shaderpacks/example/shaders/entity.properties"), "entity.42=example:glass_cube\n");
			fallback = run(dir, "4");
		}
		return fallback;
	}

	/**
	 * Every call creates a fresh temp dir, so no two runs share a config or a pack.
	 */
	private static Path copy(String options) throws IOException {
		Path dir = ExampleHost.copyRunDir(Files.createTempDirectory("optifine-jobs"));
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/example-optifine.properties"), options);
		return dir;
	}

	private static String run(Path dir, String frames) throws IOException, InterruptedException {
		return ExampleHost.run("--mods", "optifine", "--shaderpack", "example", "--frames", frames, "--gameDir", dir.toString());
	}

	/**
	 * Returns the first line of the job that starts with the prefix. A miss fails with the whole
	 * output, so the log shows what was actually printed.
	 */
	private static String line(String out, String job, String start) {
		return ExampleHost.lines(out, job).stream().filter(l -> l.startsWith("[" + job + "] " + start)).findFirst()
				.orElseThrow(() -> new AssertionError("no [" + job + "] " + start + " line in\n" + out));
	}

	/**
	 * Returns group 1 of the first match as an int. A regex whose group is not a number throws
	 * here instead of failing an assertion.
	 */
	private static int number(String line, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(line);
		assertTrue(matcher.find(), regex + " in " + line);
		return Integer.parseInt(matcher.group(1));
	}

	@Test
	void backendChoice() throws Exception {
		assertEquals("[L5] frame 0: backend flywheel:optifine_indirect (priority 500); supported now: [optifine_indirect 500, "
				+ "optifine_instancing 490]; switches: all on, indirect on", ExampleHost.lines(plain(), "L5").getFirst());
		// The indirect failure turns indirect off (instancing 490 takes over); the pack reload rearms it.
		assertEquals(List.of(
				"[L5] frame 0: backend flywheel:optifine_instancing (priority 490); supported now: [optifine_instancing 490]; switches: all on, indirect off",
				"[L5] frame 1 shader pack reloaded: backend flywheel:optifine_indirect (priority 500); supported now: [optifine_indirect 500, optifine_instancing 490]; switches: all on, indirect on",
				"[L5] frame 2: backend flywheel:optifine_instancing (priority 490); supported now: [optifine_instancing 490]; switches: all on, indirect off"),
				ExampleHost.lines(fallback(), "L5"));
		// A vertex shader that does not exist fails both draw managers: everything is turned off.
		Path dir = copy("glassCube=true\nglassVertexShader=example:instance/missing.vert\n");
		// Only the last L5 line is checked: the state once both draw managers have failed.
		assertEquals("[L5] frame 0: backend off; supported now: []; switches: all off, indirect off",
				ExampleHost.lines(run(dir, "2"), "L5").getLast());
	}

	@Test
	void packWrappedWithPlan() throws Exception {
		String plan = line(plain(), "L6", "pack example");
		assertTrue(plan.contains("read by OptiFine through OptifineShaderPack; plan: ") && plan.contains(" resources under shaders/"), plan);
		String hidden = line(plain(), "L6", "shaders/colorwheel.properties");
		// The file has a nonzero size in the pack but reaches OptiFine as 0 bytes.
		assertTrue(number(hidden, ": (\\d+) bytes in the pack") > 0, hidden);
		assertTrue(hidden.endsWith(", 0 bytes through OptiFine"), hidden);
	}

	@Test
	void contractProgramsResolvedPerDraw() throws Exception {
		assertEquals("[L7] contract programs loaded from the pack: [GBUFFERS, GBUFFERS_TRANSLUCENT, SHADOW]; authored contract drawn: true",
				line(extended(), "L7", "contract programs"));
		String draws = line(extended(), "L7", "draws per resolved program");
		assertTrue(draws.matches(".*\\{clrwl_gbuffers=\\d+, clrwl_gbuffers_translucent \\(OIT\\)=\\d+, clrwl_shadow \\(shadow pass\\)=\\d+}.*"), draws);
		// The pack's blend.clrwl_gbuffers_translucent (SRC_ALPHA ONE_MINUS_SRC_ALPHA ONE ONE_MINUS_SRC_ALPHA).
		assertTrue(draws.contains("clrwl_gbuffers_translucent=colortex0 Blend[enabled=true, sourceRgb=770, destinationRgb=771, sourceAlpha=1, destinationAlpha=771]"), draws);
	}

	@Test
	void guestProgramsFromPackShaders() throws Exception {
		String programs = line(extended(), "L8", "guest programs linked");
		int linked = number(programs, "linked: (\\d+) ");
		assertTrue(linked > 0, programs);
		assertEquals(linked, number(programs, "vertex stages with instance code: (\\d+)"), programs);
		assertTrue(number(programs, "geometry stages: (\\d+)") > 0, programs);
		assertTrue(number(programs, "OIT (\\d+)") > 0, programs);
	}

	@Test
	void instancedDrawing() throws Exception {
		// The fallback run is on instancing in frames 0 and 2 (see backendChoice), which is why
		// the instanced manager is read from that run.
		assertEquals("[L9] GuestInstancedDrawManager: example cubes in the pack's gbuffers depth 4 of 4, in its shadow map 4 of 4; "
				+ "shadow contract drawn: true", line(fallback(), "L9", "GuestInstancedDrawManager"));
		assertTrue(line(fallback(), "L9", "pack identity tags").contains("kind 2 id 42="), fallback());
		// The damaged example tile entity's cube gets the breaking stage drawn over it.
		String crumbling = line(fallback(), "L9", "crumbling draws issued");
		assertTrue(number(crumbling, "issued: (\\d+);") > 0, crumbling);
	}

	@Test
	void indirectDrawing() throws Exception {
		// The plain run stays on indirect, so the indirect manager's line comes from it.
		assertEquals("[L10] GuestIndirectDrawManager: example cubes in the pack's gbuffers depth 4 of 4, in its shadow map 4 of 4; "
				+ "shadow contract drawn: true", line(plain(), "L10", "GuestIndirectDrawManager"));
		String batches = line(plain(), "L10", "instance batches");
		assertTrue(number(batches, "submitted: (\\d+)") > 0, batches);
		assertTrue(batches.endsWith("OptiFine shadow clip planes 6, in the GPU cull program 6"), batches);
		// The tile entities' block (block.properties) and the entities (entity.properties) of the example pack.
		assertEquals("[L10] pack identity tags uploaded with draws: {kind 1 id 10=1, kind 2 id 20=2}", line(plain(), "L10", "pack identity tags"));
	}

	@Test
	void sharedOit() throws Exception {
		String oit = line(extended(), "L11", "shared OIT");
		assertTrue(oit.startsWith("[L11] shared OIT main pass: true"), oit);
		int alpha = number(oit, "rgba \\d+ \\d+ \\d+ (\\d+)");
		// An alpha strictly between 0 and 255 means the glass was blended: it was neither dropped
		// nor drawn opaque.
		assertTrue(alpha > 0 && alpha < 255, oit);
		// An additive cube (not shared) drawn after the composite in the place of the opaque one stays
		// hidden behind the example entity cube, as the opaque one is.
		String additive = line(extended("TRANSLUCENT,ADDITIVE"), "L11", "shared OIT");
		// The offsets 7 and 9 skip "OPAQUE " and "ADDITIVE ". Both substrings therefore start at
		// "rgba" and compare the pixel and everything after it.
		assertEquals(oit.substring(oit.indexOf("OPAQUE rgba ") + 7), additive.substring(additive.indexOf("ADDITIVE rgba ") + 9), additive);
	}

	@Test
	void terrainThroughPackProgram() throws Exception {
		String terrain = line(plain(), "L12", "terrain batches");
		assertTrue(number(terrain, "submitted: (\\d+)") > 0 && number(terrain, "bytes uploaded (\\d+)") > 0, terrain);
		assertTrue(terrain.contains("drawn through pack programs [gbuffers_terrain/") && terrain.contains(", shadow]"), terrain);
		assertTrue(terrain.endsWith("floor in the shadow map (shadowtex1): true"), terrain);
	}
}
