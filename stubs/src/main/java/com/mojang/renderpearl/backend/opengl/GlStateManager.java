// Stand-in for renderpearl's GlStateManager: the OpenGL state calls the backend (and Iris's OpenGL code) goes through.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;

public final class GlStateManager {
	private GlStateManager() {
	}

	/** The colour and alpha blend equations of every draw buffer. */
	public static void _blendEquationSeparate(int colorEquation, int alphaEquation) {
		GL20C.glBlendEquationSeparate(colorEquation, alphaEquation);
	}

	/** Binds the buffer to the target. */
	public static void _glBindBuffer(int target, int buffer) {
		GL15C.glBindBuffer(target, buffer);
	}
}
