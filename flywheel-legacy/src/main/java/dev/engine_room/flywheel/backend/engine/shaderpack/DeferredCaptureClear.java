/*
 * Runs a compute shader that clears the deferred capture storage buffers across the screen. The
 * program is compiled on the first clear and deleted by close. Each clear binds the replay buffers
 * at the configured storage binding points, dispatches one 8x8 workgroup per tile, then restores
 * the earlier bindings and the earlier program even if the dispatch throws.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

final class DeferredCaptureClear implements AutoCloseable {
	private final boolean lights;
	/**
	 * Storage binding points; each also selects the buffer taken from DeferredReplayBuffers.
	 */
	private final int[] bindings;
	/**
	 * Scratch array, the same length as bindings, reused on each clear to hold the old bindings.
	 */
	private final int[] previous;
	private final String shader;
	private GlProgram program;

	DeferredCaptureClear(boolean lights) {
		// Defaults match DeferredOitAdapter: bindings 0, 1 and 2, plus 5 when lights are captured.
		this(lights, "layer_clear.comp", lights
				? new int[]{0, 1, 2, 5} : new int[]{0, 1, 2});
	}

	DeferredCaptureClear(DeferredOitAdapter adapter) {
		this(adapter.capturesLights(), adapter.clearShader(), adapter.captureBindings());
	}

	private DeferredCaptureClear(boolean lights, String shader, int[] bindings) {
		this.lights = lights;
		this.shader = shader;
		this.bindings = bindings;
		previous = new int[bindings.length];
	}

	void clear(DeferredReplayBuffers buffers, int width, int height) {
		clear(buffers, width, height, 0);
	}

	void clear(DeferredReplayBuffers buffers, int width, int height, long frame) {
		if (program == null) {
			program = DeferredReplayShaders.compute(shader, definitions -> {
				// The lights flag is fixed at construction, so the single compiled program always
				// matches it.
				if (!lights) definitions.define("FLW_LAYER_NO_LIGHTS");
			});
		}
		// Records the bound program in the tracker so the finally block can bind it again.
		int mainProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		GlStateTracker._setProgram(mainProgram);
		for (int index = 0; index < bindings.length; index++) {
			previous[index] = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING,
					bindings[index]);
			GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, bindings[index],
					buffers.buffer(bindings[index]));
		}
		try {
			program.bind();
			program.setVec2("screenSize", width, height);
			program.setInt("flw_oitActive", 1);
			program.setInt("frameCounter", (int) frame);
			// Rounds up to whole 8x8 groups, e.g. 1920x1080 gives (1927/8, 1087/8) = 240x135
			// groups.
			GL43.glDispatchCompute((width + 7) / 8, (height + 7) / 8, 1);
			// Makes the cleared data visible to later shader storage reads.
			GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
		} finally {
			for (int index = 0; index < bindings.length; index++)
				GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, bindings[index],
						previous[index]);
			GlProgram.bind(mainProgram);
		}
	}

	@Override
	public void close() {
		if (program != null) program.delete();
	}
}
