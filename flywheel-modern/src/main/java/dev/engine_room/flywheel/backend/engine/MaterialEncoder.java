package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.lib.material.CutoutShaders;

/**
 * Packs a material's state into ints for shaders.
 */
public final class MaterialEncoder {
	private MaterialEncoder() {
	}

	/**
	 * Bits, low first: 0-3 transparency, 4-5 write mask, 6-7 depth test, 8 overlay, 9 backface
	 * culling, 10 polygon offset, 11 mipmap.
	 */
	public static int packProperties(Material material) {
		// Fields are 4, 2 and 2 bits wide, so an ordinal past 15, 3 or 3 spills into the next
		// field. Ordinals 1, 2 and 3 give 1 | 32 | 192 = 225.
		int bits = material.transparency().ordinal() | material.writeMask().ordinal() << 4 | material.depthTest().ordinal() << 6;
		if (material.useOverlay()) bits |= 1 << 8;
		if (material.backfaceCulling()) bits |= 1 << 9;
		if (material.polygonOffset()) bits |= 1 << 10;
		if (material.mipmap()) bits |= 1 << 11;
		return bits;
	}

	/**
	 * The shader variant word of the uber shader: the cutout (0 off, 1 one tenth, 2 other).
	 */
	public static int packUberShader(Material material) {
		var cutout = material.cutout();
		// Cutouts are compared by identity, and every cutout other than the two named ones shares
		// variant 2.
		return cutout == CutoutShaders.OFF ? 0 : cutout == CutoutShaders.ONE_TENTH ? 1 : 2;
	}
}
