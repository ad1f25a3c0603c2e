/*
 * Starts the host twice with Iris and the photon shader pack, on Vulkan and on OpenGL, and checks
 * the patch reports. The two outputs are filled once before the tests, and each test compares the
 * lines tagged with one job.
 */
package example.crankshaft.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** M22, M25, M26 on Vulkan and OpenGL with the Photon pack (run/shaderpacks/photon). */
class PatchJobsTest {
	/**
	 * Output of the Vulkan run, shared by all tests.
	 */
	private static String vulkan;
	private static String opengl;

	@BeforeAll
	static void run() throws Exception {
		vulkan = ModernHost.run(List.of("-Diris.shaderpack=photon"), "--device", "vulkan", "--mods", "iris");
		opengl = ModernHost.run(List.of("-Diris.shaderpack=photon"), "--device", "opengl", "--mods", "iris");
	}

	@Test
	void photonSharedMemoryPackedOnVulkanOnly() {
		// The whole M22 list must equal these two lines, so any extra or missing Vulkan report
		// fails.
		assertEquals(List.of("[M22] vulkan, pipeline's ComputeSource.getSource: [shared float _flwPhotonSkySh[6912];], row reads 1, writes 2, reads 1",
				"[M22] centre pixel 255 128 0"), ModernHost.lines(vulkan, "M22"));
		// The OpenGL run must log the shared memory error, and only its first M22 line is
		// compared.
		assertTrue(opengl.contains("Too much shared memory used"));
		assertEquals("[M22] opengl, pipeline null, new composite.csh ComputeSource.getSource: [shared vec3 shared_memory[256][9];], row reads 0, writes 0, reads 0",
				ModernHost.lines(opengl, "M22").get(0));
	}

	@Test
	void armorTrimTextures() {
		// Both devices must give the same M25 second line.
		for (String out : List.of(vulkan, opengl)) {
			var lines = ModernHost.lines(out, "M25");
			assertTrue(lines.get(0).endsWith("before the executor ran: null"));
			assertEquals("[M25] after the executor ran: paletted Paletted minecraft:textures/trims/entity/humanoid/coast_trims_color_palettes_gold.png, material texture "
					+ "minecraft:textures/trims/entity/humanoid/coast_trims_color_palettes_gold.png LEQUAL COLOR_DEPTH polygonOffset true; decal Unpaletted "
					+ "minecraft:textures/trims/entity/humanoid_leggings/silence.png, material texture minecraft:textures/trims/entity/humanoid_leggings/silence.png EQUAL COLOR polygonOffset false", lines.get(1));
		}
	}

	@Test
	void partsWithoutEntry() {
		// The lines are joined so that contains can match text anywhere in the job's report.
		var lines = String.join("\n", ModernHost.lines(vulkan, "M26"));
		assertTrue(lines.contains("createProgram: called from [GlProgramMixin.flywheel$createProgram]"));
		assertTrue(lines.contains("(GlTextureLevelState): called from [GlTextureViewMixin.flywheel$skipUnchangedLevel], implementers [GlTextureMixin]"));
		// Each of these parts must report no caller and no implementers; the part name is the
		// failure message.
		for (String part : List.of("ChunkReplayData", "TerrainTranslucentMeshDrawStrategy", "VkTerrainTranslucentMeshDrawStrategy", "DistantHorizonsFade.maskGlId")) {
			assertTrue(lines.contains("[M26] " + part + ": no caller, implementers []"), part);
		}
		// Searched in the whole OpenGL output, not only the M26 lines of the Vulkan run.
		assertTrue(opengl.contains("[M26] main colour GlTexture is a GlTextureLevelState: last base 0, last max 0"));
	}
}
