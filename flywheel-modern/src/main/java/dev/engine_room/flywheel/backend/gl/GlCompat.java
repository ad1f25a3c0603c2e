package dev.engine_room.flywheel.backend.gl;

import org.lwjgl.opengl.ARBIndirectParameters;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL46C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * What the current GL context supports, read once on the render thread of a GL host.
 */
public final class GlCompat {
	/**
	 * These initializers query the current context, so this class must first load on a thread with
	 * a GL context current.
	 */
	public static final GLCapabilities CAPABILITIES = GL.getCapabilities();
	public static final GlslVersion MAX_GLSL_VERSION = new GlslVersion(GL11C.glGetString(GL20C.GL_SHADING_LANGUAGE_VERSION));
	/**
	 * Instanced draws with per-instance attributes and storage buffers (GL 4.3).
	 */
	public static final boolean SUPPORTS_INSTANCING = CAPABILITIES.OpenGL43;
	/**
	 * Compute culling into indirect draws needs GL 4.3 and gl_DrawID (GL 4.6 or the ARB extension).
	 */
	public static final boolean SUPPORTS_INDIRECT = CAPABILITIES.OpenGL43
			&& (CAPABILITIES.OpenGL46 || CAPABILITIES.GL_ARB_shader_draw_parameters);
	/**
	 * GPU-driven terrain draws a count the GPU wrote, so it also needs indirect count draws.
	 */
	public static final boolean SUPPORTS_TERRAIN = SUPPORTS_INDIRECT
			&& (CAPABILITIES.OpenGL46 || CAPABILITIES.GL_ARB_indirect_parameters);

	private GlCompat() {
	}

	/**
	 * Draws the commands of the bound indirect buffer, as many as the bound parameter buffer holds at
	 * drawCount, at most maxDrawCount.
	 */
	public static void multiDrawElementsIndirectCount(int mode, int type, long indirect, long drawCount, int maxDrawCount, int stride) {
		// The core entry point needs GL 4.6, and the ARB one is used otherwise, so callers should
		// check SUPPORTS_TERRAIN first.
		if (CAPABILITIES.OpenGL46) {
			GL46C.glMultiDrawElementsIndirectCount(mode, type, indirect, drawCount, maxDrawCount, stride);
		} else {
			ARBIndirectParameters.glMultiDrawElementsIndirectCountARB(mode, type, indirect, drawCount, maxDrawCount, stride);
		}
	}

	public static final class GlslVersion {
		/**
		 * For example 450 for "4.50 ...".
		 */
		public final int version;

		GlslVersion(String reported) {
			String[] parts = reported.split("[ .]");
			// The minor part is padded to two digits. "4.50 ..." gives 4 * 100 + 50 = 450, and
			// "4.6" becomes "60", so it gives 460.
			version = Integer.parseInt(parts[0]) * 100 + Integer.parseInt((parts[1] + "0").substring(0, 2));
		}
	}
}
