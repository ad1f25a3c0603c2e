package dev.engine_room.flywheel.backend.gl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** What the current GL context supports, read once on the thread that first uses it. */
public final class GlCompat {
	/** The highest GLSL version the context compiles, from its shading language version string ("4.50 ..." gives 450). */
	public static final GlslVersion MAX_GLSL_VERSION = new GlslVersion(GL11.glGetString(GL20.GL_SHADING_LANGUAGE_VERSION));

	private GlCompat() {
	}

	public static final class GlslVersion {
		public final int version;

		GlslVersion(String reported) {
			String[] parts = reported.split("[ .]");
			version = Integer.parseInt(parts[0]) * 100 + Integer.parseInt((parts[1] + "0").substring(0, 2));
		}
	}
}
