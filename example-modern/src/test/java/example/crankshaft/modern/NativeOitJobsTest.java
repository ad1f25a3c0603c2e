/*
 * Starts the modern host five times, once for the whole class: OpenGL and Vulkan runs of three
 * frames, an OpenGL run in reverse order, a k-buffer OpenGL run that also reloads and breaks the
 * lamp, and an MLAB Vulkan run. Each test pulls the lines one job tagged in a run's output and
 * checks for expected text. The static output strings are shared, so they must be filled before
 * any test reads them.
 */
package example.crankshaft.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** M1-M6, M12-M14 and the issue 22 hooks (H22): one OpenGL run each way round, one with k-buffer, and on Vulkan one wavelet and one MLAB run. */
class NativeOitJobsTest {
	/**
	 * Each field holds the full output of one run, so a test can check any job in any run without
	 * starting the host again.
	 */
	private static String gl, reverse, insert, vk, vkInsert;

	/**
	 * Runs once before all tests, so one failed run fails every test that reads its output.
	 */
	@BeforeAll
	static void run() throws Exception {
		gl = ModernHost.run("--device", "opengl", "--frames", "3");
		reverse = ModernHost.run(List.of("-Dexample.reverse=true"), "--device", "opengl");
		insert = ModernHost.run(List.of("-Dcrankshaft.oit.insertMode=kbuffer", "-Dexample.oit.reload=true", "-Dexample.oit.breakLamp=true"), "--device", "opengl");
		vk = ModernHost.run("--device", "vulkan", "--frames", "3");
		vkInsert = ModernHost.run(List.of("-Dcrankshaft.oit.insertMode=mlab"), "--device", "vulkan");
	}

	/**
	 * Passes if any line of that job contains the text; on failure the message gives the job, the
	 * text and the whole output.
	 */
	private static void has(String out, String job, String part) {
		assertTrue(ModernHost.lines(out, job).stream().anyMatch(line -> line.contains(part)), job + ": " + part + "\n" + out);
	}

	@Test
	void m1PixelInBothOrders() {
		for (String out : List.of(gl, reverse, vk)) {
			// The comparison is by reference, so only the reverse run's own string prints reverse
			// true; the pixel values must match in all three runs.
			has(out, "M1", "improvedTransparency true, reverse " + (out == reverse) + ": overlap pixel 154 97 134, without the translucent cubes 201 194 147 (differs)");
		}
		// The marker list is checked in order, as the fragment source GL compiled for
		// transmittance.
		has(gl, "M1", "/transmittance fragment as GL compiled it: markers [flywheel:internal/wavelet.glsl, "
				+ "flywheel:internal/oit_producer.glsl, flywheel:internal/native_oit.glsl, minecraft:core/translucent, flywheel:internal/native_oit_main.glsl], '#define main _flw_nativeMain' true");
	}

	@Test
	void m2InsertModes() {
		has(insert, "M2", "KBUFFER on OpenGL: the engine made insert storage true, producer variants used [kbuffer]");
		has(insert, "M2", "fragment count at the overlap pixel 5");
		has(vkInsert, "M2", "MLAB on Vulkan: the engine made insert storage true, producer variants used [depth, mlab, original]; resolved pixel 178 109 111");
		has(vkInsert, "M2", "fragment count at the overlap pixel 5");
		// With MLAB on, the M3 bindings list no depth range, and the blue noise and MLAB buffers
		// fall under OFF.
		has(vkInsert, "M3", "DEPTH_RANGE=[], OFF=[_flw_blueNoise@79, _FlwMlabCount@88, _FlwMlabData@89, _FlwMlabUniforms@90]}");
	}

	@Test
	void m3m4Vulkan() {
		has(vk, "M3", "handles all non-zero true");
		has(vk, "M3", "EVALUATE=[_flw_depthRange@78, _flw_blueNoise@79, _flw_coefficients0@88, _flw_coefficients1@89, _flw_coefficients2@90, _flw_coefficients3@91]");
		has(vk, "M3", "tiny fragment: native {MainSampler=>0}, engine [_flw_depthRange@78]");
		has(vk, "M3", "tiny fragment reading its input flat: Native Vulkan stage interface mismatch at location 0");
		// This render pass has 12 subpasses, including DEPTH_CUSTOM_CLOUD; the fused pass actually
		// drawn below has customClouds=false and 11.
		has(vk, "M4", "insert=false]): 10 attachments (main 7, water 8, cloud 9), render pass made true, 12 subpasses [DEPTH_TERRAIN, DEPTH_MAIN, CULL_BOUNDS, "
				+ "DEPTH_CUSTOM_CLOUD, DEPTH_CLOUD, WATER_MASK, COEFFICIENT_TERRAIN, COEFFICIENT_MAIN, COEFFICIENT_CLOUD, EVALUATE_TERRAIN, EVALUATE_MAIN, EVALUATE_CLOUD]");
		has(vk, "M4", "NEGOTIATED true, crankshaft.nativeOit.vulkan.subpasses true -> VkNativeOitPass.fused true: the engine drew through the fused pass in the last frame, "
				+ "[Spec[mainDepthFormat=126, water=true, clouds=true, customClouds=false, insert=false] 11 subpasses [DEPTH_TERRAIN, DEPTH_MAIN, CULL_BOUNDS, DEPTH_CLOUD, WATER_MASK, "
				+ "COEFFICIENT_TERRAIN, COEFFICIENT_MAIN, COEFFICIENT_CLOUD, EVALUATE_TERRAIN, EVALUATE_MAIN, EVALUATE_CLOUD]]; overlap pixel 154 97 134");
		// With insert=true, the three coefficient and three evaluate subpasses become three INSERT
		// ones, which leaves 8.
		has(vkInsert, "M4", "fused true: the engine drew through the fused pass in the last frame, [Spec[mainDepthFormat=126, water=true, clouds=true, customClouds=false, insert=true] "
				+ "8 subpasses [DEPTH_TERRAIN, DEPTH_MAIN, CULL_BOUNDS, DEPTH_CLOUD, WATER_MASK, INSERT_TERRAIN, INSERT_MAIN, INSERT_CLOUD]]; overlap pixel 178 109 111");
	}

	@Test
	void m5NothingNewInFrame1() {
		has(gl, "M5", "after loading: ready true, 8 pipelines compiled");
		has(gl, "M5", "frame 1: 0 new in RenderPipelineCompiler [], 0 GL programs linked");
		// The Vulkan run must also create no producer pipelines in frame 1.
		has(vk, "M5", "frame 1: 0 new in RenderPipelineCompiler [], 0 GL programs linked, 0 Vulkan producer pipelines created");
	}

	@Test
	void m6AfterSolid() {
		has(gl, "M6", "crate 208 48 48 depth 0.00");
		has(gl, "M6", "lamp 48 208 48 depth 0.00");
		has(vk, "M6", "crate 208 48 48, lamp 48 208 48");
		has(insert, "M6", "lamp before breaking it 48 208 48, with crumbling 47 0 47");
		// This run is expected to fail: the host's AssertionError must carry the
		// unsupported-backend exception for the Iris backend.
		var gate = assertThrows(AssertionError.class, () -> ModernHost.run(List.of("-Diris.shaderpack=example", "-Dexample.oit.improvedTransparency=true"),
				"--device", "opengl", "--mods", "sodium,iris", "--frames", "3"));
		assertTrue(gate.getMessage().contains("UnsupportedOperationException: CrankShaft 26.3 native Improved Transparency does not support backend flywheel:iris_"));
	}

	@Test
	void m12m13m14Hooks() {
		for (String out : List.of(gl, vk)) {
			// The count of 3 equals the --frames value both runs were given.
			assertEquals(3, ModernHost.lines(out, "M12").stream().filter(line -> line.contains("+1, game's executeOit ran to its end 0 times")).count());
			has(out, "M14", "float on = 0.25;");
			has(out, "M14", "missing include: Could not preprocess example:missing");
			has(out, "H22", "descriptor capture: 3 solid passes suspended");
		}
		has(insert, "M13", "SOURCES replaced true, get starts // example override");
		has(gl, "H22", "skipped unchanged");
		has(vk, "H22", "for the scope's selected pipeline");
	}
}
