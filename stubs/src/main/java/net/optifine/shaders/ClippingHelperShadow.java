// Stand-in for OptiFine 1.12.2's ClippingHelperShadow: the shadow pass frustum planes (a, b, c, d each).
package net.optifine.shaders;

public class ClippingHelperShadow {
	private static final ClippingHelperShadow INSTANCE = new ClippingHelperShadow();

	/** Planes in use; set by the shadow pass, 0 while none ran. */
	public int shadowClipPlaneCount;
	public final float[][] shadowClipPlanes = new float[16][4];

	public static ClippingHelperShadow getInstance() {
		return INSTANCE;
	}
}
