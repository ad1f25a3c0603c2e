package dev.engine_room.flywheel.backend.engine.indirect;

import java.util.IdentityHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.engine.embed.Environment;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

/**
 * The model and normal matrices of the embedded environments, one 128-byte slot each
 * (internal/indirect/matrices.glsl: the pose, then the normal matrix in the upper 3x3 of a
 * mat4), bound at storage binding {@link #BINDING}. A slot is given to an environment the first
 * time it is seen and kept; world-space environments have none ({@link #NO_MATRIX}).
 *
 * <p>Environments hand over their matrices only as the uniforms {@code _flw_modelMatrixUniform}
 * and {@code _flw_normalMatrixUniform} of {@link Environment#setupDraw}; each frame they are set on
 * a small capture program and read back from it.
 */
public final class MatrixBuffer {
	public static final int BINDING = 7;
	/**
	 * This equals -1 as a Java int.
	 */
	public static final int NO_MATRIX = 0xFFFFFFFF;
	private static final long SLOT_BYTES = 128;
	/**
	 * Keys are compared by reference, so two equal environments still get separate slots. The map
	 * is static and never shrinks, so slots are shared by every MatrixBuffer and never reused.
	 */
	private static final Map<Environment, Integer> SLOTS = new IdentityHashMap<>();
	/**
	 * Both uniforms feed gl_Position so the linker keeps them and their locations stay valid.
	 */
	private static final String CAPTURE = """
			#version 330 core
			uniform mat4 _flw_modelMatrixUniform;
			uniform mat3 _flw_normalMatrixUniform;
			void main() {
			    gl_Position = _flw_modelMatrixUniform * vec4(_flw_normalMatrixUniform * vec3(1.0), 1.0);
			}
			""";

	private final ResizableStorageBuffer buffer = new ResizableStorageBuffer();
	private GlProgram capture;

	/**
	 * The environment's slot, given on first use, or {@link #NO_MATRIX} when it is not embedded.
	 */
	public static int matrixIndex(Environment environment) {
		if (environment.contextShader() != ContextShader.EMBEDDED) {
			return NO_MATRIX;
		}
		synchronized (SLOTS) {
			// The size is read before the insert, so slots are dense from 0 in first-seen order.
			return SLOTS.computeIfAbsent(environment, key -> SLOTS.size());
		}
	}

	/**
	 * Queues the current matrices of every embedded environment in {@code environments}.
	 */
	public void flush(StagingBuffer staging, EnvironmentStorage environments) {
		Environment[] embedded;
		// The list is copied under its own lock, and the rest of the flush works on the copy.
		synchronized (environments.environments()) {
			embedded = environments.environments()
					.stream()
					.filter(environment -> environment.contextShader() == ContextShader.EMBEDDED)
					.toArray(Environment[]::new);
		}
		// One slot at least, so the binding always has storage.
		int slots = 1;
		for (var environment : embedded) {
			// For example, embedded environments at slots 0 and 4 need 5 slots, which is 640
			// bytes.
			slots = Math.max(slots, matrixIndex(environment) + 1);
		}
		buffer.ensureCapacity(slots * SLOT_BYTES);
		if (embedded.length == 0) {
			return;
		}
		if (capture == null) {
			int shader = Compilation.compile(GL20.GL_VERTEX_SHADER, "matrix_capture.vert", CAPTURE);
			try {
				capture = new GlProgram(Compilation.link("matrix_capture.vert", shader));
			} finally {
				// The program keeps the linked shader. Deleting it in finally frees the shader
				// object even when linking throws.
				GL20.glDeleteShader(shader);
			}
		}
		int pose = capture.getUniformLocation("_flw_modelMatrixUniform");
		int normal = capture.getUniformLocation("_flw_normalMatrixUniform");
		try (var stack = MemoryStack.stackPush()) {
			var poseValues = stack.mallocFloat(16);
			var normalValues = stack.mallocFloat(9);
			for (var environment : embedded) {
				environment.setupDraw(capture);
				GL20.glGetUniformfv(capture.handle(), pose, poseValues);
				GL20.glGetUniformfv(capture.handle(), normal, normalValues);
				// The lambda reads these stack buffers directly. That only works because
				// enqueueCopy runs it before returning, since every pass of the loop reuses them.
				long posePointer = MemoryUtil.memAddress(poseValues);
				long normalPointer = MemoryUtil.memAddress(normalValues);
				// Slot 3, for example, starts at byte 384.
				staging.enqueueCopy(SLOT_BYTES, buffer.handle(), matrixIndex(environment) * SLOT_BYTES, pointer -> {
					MemoryUtil.memCopy(posePointer, pointer, 64);
					// std430 mat4 columns; the mat3 fills the upper 3x3 and the rest is zero.
					MemoryUtil.memSet(pointer + 64, 0, 64);
					for (int column = 0; column < 3; column++) {
						// The read-back mat3 has 12-byte columns and a std430 mat4 has 16-byte
						// ones, so column 1 is read at byte 12 and written at byte 80.
						MemoryUtil.memCopy(normalPointer + column * 12L, pointer + 64 + column * 16L, 12);
					}
				});
			}
		}
	}

	public void bind() {
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, BINDING, buffer.handle());
	}

	public void delete() {
		buffer.delete();
		if (capture != null) {
			capture.delete();
		}
	}
}
