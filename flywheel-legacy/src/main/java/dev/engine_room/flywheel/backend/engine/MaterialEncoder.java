package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.material.Material;

/**
 * Packs a material's properties into the word {@code internal/packed_material.glsl} unpacks.
 */
public final class MaterialEncoder {
	private MaterialEncoder() {
	}

	/**
	 * Bits, low first: 0-2 transparency, 3-4 write mask, 5 use overlay, 6 use light, 7-8 cardinal
	 * lighting mode, 9 ambient occlusion.
	 */
	public static int packProperties(Material material) {
		// Each field keeps only its bit width, so an enum with more constants than that would
		// alias. Example: transparency ordinal 2, write mask ordinal 1 and light on pack to 2 | 8
		// | 64 = 74.
		int bits = material.transparency().ordinal() & 0x7;
		bits |= (material.writeMask().ordinal() & 0x3) << 3;
		if (material.useOverlay()) bits |= 1 << 5;
		if (material.useLight()) bits |= 1 << 6;
		bits |= (material.cardinalLightingMode().ordinal() & 0x3) << 7;
		if (material.ambientOcclusion()) bits |= 1 << 9;
		return bits;
	}
}
