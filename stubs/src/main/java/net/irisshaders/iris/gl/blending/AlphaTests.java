// Stand-in for Iris's AlphaTests: the alpha tests programs default to.
package net.irisshaders.iris.gl.blending;

public final class AlphaTests {
	public static final AlphaTest OFF = new AlphaTest(0.0F);
	public static final AlphaTest HALF_ALPHA = new AlphaTest(0.5F);
	public static final AlphaTest ONE_TENTH_ALPHA = new AlphaTest(0.1F);

	private AlphaTests() {
	}
}
