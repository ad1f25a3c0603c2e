package dev.engine_room.flywheel.backend.gl;

import java.nio.ByteBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

/** What the current GL context supports, read once on the thread that first uses it. */
public final class GlCompat {
	/** The highest GLSL version the context compiles, from its shading language version string ("4.50 ..." gives 450). */
	public static final GlslVersion MAX_GLSL_VERSION = new GlslVersion(GL11.glGetString(GL20.GL_SHADING_LANGUAGE_VERSION));

	/** The capabilities LWJGL loaded for the current context. */
	public static final GLCapabilities CAPABILITIES = GL.getCapabilities();
	/**
	 * Indirect drawing needs compute shaders, storage buffers and indirect draws (GL 4.3), and
	 * gl_DrawID from GL_ARB_shader_draw_parameters, which the indirect vertex shaders require.
	 */
	public static final boolean SUPPORTS_INDIRECT = CAPABILITIES.OpenGL43 && CAPABILITIES.GL_ARB_shader_draw_parameters;
	/** Direct state access, core in GL 4.5. */
	public static final boolean SUPPORTS_DSA = CAPABILITIES.OpenGL45 || CAPABILITIES.GL_ARB_direct_state_access;

	private GlCompat() {
	}

	/**
	 * Sets the shader's source as one null-terminated UTF-8 string with no length array, which
	 * some drivers handle more reliably than LWJGL's length-counted upload.
	 */
	public static void safeShaderSource(int shader, CharSequence source) {
		ByteBuffer text = MemoryUtil.memUTF8(source, true);
		try (var stack = MemoryStack.stackPush()) {
			PointerBuffer strings = stack.mallocPointer(1);
			strings.put(0, text);
			// A NULL length array makes GL read the string up to its null terminator, which
			// memUTF8(source, true) appends.
			GL20.nglShaderSource(shader, 1, strings.address(), MemoryUtil.NULL);
		} finally {
			// Freed in finally so a failing GL call does not keep the native copy; the stack frame
			// is already popped by then.
			MemoryUtil.memFree(text);
		}
	}

	/**
	 * Draws the indirect commands {@code start} (inclusive) to {@code end} (exclusive) of the bound
	 * draw-indirect buffer one by one. Before each draw the bound program's {@code _flw_baseDraw}
	 * uniform is set to the command's index, so shaders find their command at
	 * {@code _flw_baseDraw + gl_DrawID} with gl_DrawID always 0.
	 */
	public static void safeMultiDrawElementsIndirect(GlProgram program, int mode, int type, int start, int end, long stride) {
		int baseDraw = program.getUniformLocation("_flw_baseDraw");
		for (int draw = start; draw < end; draw++) {
			if (baseDraw >= 0) {
				// This sets the uniform on the currently bound program, so the program passed in
				// must be the bound one. If it has no _flw_baseDraw, the draws still run.
				GL30.glUniform1ui(baseDraw, draw);
			}
			// The offset is computed in long arithmetic; for example, command 3 with a 20-byte
			// stride is read at byte 60.
			GL40.glDrawElementsIndirect(mode, type, draw * stride);
		}
	}

	public static final class GlslVersion {
		public final int version;

		GlslVersion(String reported) {
			String[] parts = reported.split("[ .]");
			// "4.60 NVIDIA" gives 4 * 100 + 60 = 460, "4.6" pads to "60" and also gives 460, and
			// "1.10" gives 110. A string with no dot or space throws
			// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
			version = Integer.parseInt(parts[0]) * 100 + Integer.parseInt((parts[1] + "0").substring(0, 2));
		}
	}
}
