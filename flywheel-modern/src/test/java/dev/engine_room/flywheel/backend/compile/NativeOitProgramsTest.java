package dev.engine_room.flywheel.backend.compile;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.engine_room.flywheel.backend.BackendRecovery;
import dev.engine_room.flywheel.backend.glsl.ShaderSources;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Compiles and links the game's Improved Transparency producers as Flywheel's native OIT variants
 * on the stand-in game's OpenGL device (needs a display, e.g. xvfb-run).
 */
class NativeOitProgramsTest {
	/**
	 * Runs once for the class: one 64×64 OpenGL game instance is shared by every test, and shader
	 * sources are read through its resource manager.
	 */
	@BeforeAll
	static void start() throws ReflectiveOperationException {
		var minecraft = new Minecraft();
		minecraft.startModern("opengl", 64, 64);
		FlwPrograms.SOURCES = new ShaderSources(minecraft.getResourceManager());
	}

	@AfterAll
	static void stop() {
		Minecraft.getInstance().stopModern();
	}

	@BeforeEach
	void reset() {
		// Clears compiler, recovery and availability state before each test, so cached pipelines
		// or failures from one test do not affect the next.
		RenderPipelineCompiler.reset();
		BackendRecovery.beginReload();
		ProgramAvailability.beginReload();
	}

	/**
	 * Depth range, coefficient, accumulate and emission variants of every producer; a compile or
	 * link failure throws out of the warm-up.
	 */
	@Test
	void waveletVariantsLink() {
		assertDoesNotThrow(() -> RenderPipelineCompiler.warm(() -> NativeOitPipelines.precompileSelected(null)));
		// Three is the fewest game producers this test accepts as registered.
		assertTrue(NativeOitPipelines.registeredPipelines().size() >= 3, "no game producers registered");
	}

	/**
	 * The insert variant of every accumulate producer; a failure marks the insert mode unavailable.
	 */
	@ParameterizedTest
	@EnumSource(OitInsertMode.class)
	void insertVariantsLink(OitInsertMode mode) {
		RenderPipelineCompiler.warm(() -> NativeOitPipelines.precompileSelected(mode));
		// Per the method doc, an insert link failure shows up only as the mode being marked
		// unavailable, so that flag is what the test checks.
		assertTrue(ProgramAvailability.available(ProgramAvailability.insert(mode)), mode + " programs failed to link");
	}
}
