package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.material.Material;

import net.minecraft.util.BlockRenderLayer;

import org.jspecify.annotations.Nullable;

/**
 * Maps block render layers to {@link Material}s.
 */
@FunctionalInterface
public interface BlockMaterialFunction {
	/**
	 * @param layer the block render layer
	 * @param ao    whether the face uses ambient occlusion
	 * @return the material to use for the given layer and ao, or {@code null}
	 */
	@Nullable
	Material apply(BlockRenderLayer layer, boolean ao);
}
