// Stand-in for Iris's BlendMode: separate colour and alpha blend factors as GL enums (source RGB, destination RGB, source alpha, destination alpha), with their names as in shaders.properties.
package net.irisshaders.iris.gl.blending;

import java.util.List;

public record BlendMode(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
	/**
	 * There is no SRC_ALPHA_SATURATE, which Iris accepts, so naming it throws here.
	 */
	private static final List<String> NAMES = List.of("ZERO", "ONE", "SRC_COLOR", "ONE_MINUS_SRC_COLOR", "SRC_ALPHA", "ONE_MINUS_SRC_ALPHA",
			"DST_ALPHA", "ONE_MINUS_DST_ALPHA", "DST_COLOR", "ONE_MINUS_DST_COLOR");

	/** "SRC_ALPHA ONE_MINUS_SRC_ALPHA ONE ONE_MINUS_SRC_ALPHA" as a blend mode; "off" is null. */
	public static BlendMode parse(String text) {
		var parts = text.trim().split("\\s+");
		if (parts.length != 4) {
			return null;
		}
		int[] gl = new int[4];
		for (int i = 0; i < 4; i++) {
			gl[i] = toGl(parts[i]);
		}
		return new BlendMode(gl[0], gl[1], gl[2], gl[3]);
	}

	/** GL_ZERO, GL_ONE, then GL_SRC_COLOR (0x300) on. */
	private static int toGl(String name) {
		int index = NAMES.indexOf(name);
		if (index < 0) {
			throw new IllegalArgumentException("Unknown blend factor " + name);
		}
		return index < 2 ? index : 0x300 + index - 2;
	}

	/** A program's blend mode replacing its default one. */
	public record Override(BlendMode blendMode) {
	}
}
