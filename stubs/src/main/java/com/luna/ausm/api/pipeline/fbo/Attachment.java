// Stand-in for ausm's colour attachment id: one constant per colortex buffer of the deferred framebuffer.
package com.luna.ausm.api.pipeline.fbo;

public enum Attachment {
	COLORTEX0, COLORTEX1, COLORTEX2, COLORTEX3, COLORTEX4, COLORTEX5, COLORTEX6, COLORTEX7,
	COLORTEX8, COLORTEX9, COLORTEX10, COLORTEX11, COLORTEX12, COLORTEX13, COLORTEX14, COLORTEX15;

	private static final Attachment[] VALUES = values();

	public static Attachment fromColorIndex(int index) {
		if (index < 0 || index >= VALUES.length) {
			throw new IllegalArgumentException("No colortex" + index);
		}
		return VALUES[index];
	}

	public int getIndex() {
		return ordinal();
	}
}
