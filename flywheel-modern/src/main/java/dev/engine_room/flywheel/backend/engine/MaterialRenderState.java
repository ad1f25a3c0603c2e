package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.material.Material;

import java.util.Comparator;

/**
 * The order materials are drawn in: by transparency (opaque first), then texture, then the rest
 * of their state; equal materials compare 0, so their draws can be batched.
 */
public final class MaterialRenderState {
	/**
	 * Textures compare by their string form, so two distinct texture objects with the same text
	 * sort and batch as equal.
	 */
	public static final Comparator<Material> COMPARATOR = Comparator.<Material>comparingInt(material -> material.transparency().ordinal())
			.thenComparing(material -> material.texture().toString())
			.thenComparingInt(MaterialEncoder::packUberShader)
			.thenComparingInt(MaterialEncoder::packProperties);

	private MaterialRenderState() {
	}
}
