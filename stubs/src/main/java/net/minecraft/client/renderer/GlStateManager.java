// Stand-in for Minecraft 1.12.2's GlStateManager (with OptiFine's lock releases): sets GL state through LWJGL and tracks what it set.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/**
 * Every setter makes its GL call and records the value. The state fields the project reads are
 * public here (the game keeps them private).
 */
public final class GlStateManager {
	/** fogState */
	public static final FogState field_179155_g = new FogState();
	/** activeTextureUnit: index of the active unit (0 = GL_TEXTURE0). */
	public static int field_179162_o;
	/** textureState: per-unit bound 2D texture. */
	public static final TextureState[] field_179174_p = new TextureState[32];

	static {
		for (int unit = 0; unit < field_179174_p.length; unit++) {
			field_179174_p[unit] = new TextureState();
		}
	}

	private GlStateManager() {
	}

	/** enableAlpha */
	public static void func_179141_d() {
		// The game tracks alpha, blend, depth, cull and polygon offset state and skips GL calls
		// that change nothing; here none of that is tracked and every call reaches GL.
		GL11.glEnable(GL11.GL_ALPHA_TEST);
	}

	/** disableAlpha */
	public static void func_179118_c() {
		GL11.glDisable(GL11.GL_ALPHA_TEST);
	}

	/** alphaFunc */
	public static void func_179092_a(int function, float reference) {
		GL11.glAlphaFunc(function, reference);
	}

	/** enableBlend */
	public static void func_179147_l() {
		GL11.glEnable(GL11.GL_BLEND);
	}

	/** disableBlend */
	public static void func_179084_k() {
		GL11.glDisable(GL11.GL_BLEND);
	}

	/** tryBlendFuncSeparate */
	public static void func_179120_a(int srcFactor, int dstFactor, int srcFactorAlpha, int dstFactorAlpha) {
		GL14.glBlendFuncSeparate(srcFactor, dstFactor, srcFactorAlpha, dstFactorAlpha);
	}

	/** enableDepth */
	public static void func_179126_j() {
		GL11.glEnable(GL11.GL_DEPTH_TEST);
	}

	/** disableDepth */
	public static void func_179097_i() {
		GL11.glDisable(GL11.GL_DEPTH_TEST);
	}

	/** depthFunc */
	public static void func_179143_c(int function) {
		GL11.glDepthFunc(function);
	}

	/** depthMask */
	public static void func_179132_a(boolean flag) {
		GL11.glDepthMask(flag);
	}

	/** colorMask */
	public static void func_179135_a(boolean red, boolean green, boolean blue, boolean alpha) {
		GL11.glColorMask(red, green, blue, alpha);
	}

	/** enableCull */
	public static void func_179089_o() {
		GL11.glEnable(GL11.GL_CULL_FACE);
	}

	/** disableCull */
	public static void func_179129_p() {
		GL11.glDisable(GL11.GL_CULL_FACE);
	}

	/** enablePolygonOffset */
	public static void func_179088_q() {
		GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
	}

	/** disablePolygonOffset */
	public static void func_179113_r() {
		GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
	}

	/** doPolygonOffset */
	public static void func_179136_a(float factor, float units) {
		GL11.glPolygonOffset(factor, units);
	}

	/** setActiveTexture: takes the unit enum (GL_TEXTUREn). */
	public static void func_179138_g(int texture) {
		// Likewise glActiveTexture runs even when the unit is already active, unlike the game.
		GL13.glActiveTexture(texture);
		field_179162_o = texture - GL13.GL_TEXTURE0;
	}

	/** bindTexture: binds a 2D texture on the active unit. */
	public static void func_179144_i(int texture) {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		field_179174_p[field_179162_o].field_179059_b = texture;
	}

	/** pushMatrix */
	public static void func_179094_E() {
		GL11.glPushMatrix();
	}

	/** popMatrix */
	public static void func_179121_F() {
		GL11.glPopMatrix();
	}

	/** translate */
	public static void func_179109_b(float x, float y, float z) {
		GL11.glTranslatef(x, y, z);
	}

	/** OptiFine: lets alpha state writes through again. Nothing here locks it. */
	public static void unlockAlpha() {
	}

	/** OptiFine: lets blend state writes through again. Nothing here locks it. */
	public static void unlockBlend() {
	}

	/** setFogStart */
	public static void func_179102_b(float start) {
		field_179155_g.field_179045_d = start;
		GL11.glFogf(GL11.GL_FOG_START, start);
	}

	/** setFogEnd */
	public static void func_179153_c(float end) {
		field_179155_g.field_179046_e = end;
		GL11.glFogf(GL11.GL_FOG_END, end);
	}

	/** The fog parameters last set (GL's defaults until then). */
	public static class FogState {
		/** mode */
		public int field_179047_b = GL11.GL_EXP;
		/** density */
		public float field_179048_c = 1.0F;
		/** start */
		public float field_179045_d;
		/** end */
		public float field_179046_e = 1.0F;
	}

	/** The 2D texture bound on one unit. */
	public static class TextureState {
		/** textureName */
		public int field_179059_b;
	}
}
