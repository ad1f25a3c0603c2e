package dev.engine_room.flywheel.lib.model;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

/**
 * What a model stands for in a shader pack's id tables (item.properties, block.properties,
 * entity.properties, or a gbuffers program), carried by {@link PackTaggedModel}.
 */
public sealed interface PackIdentity {
	/**
	 * An item, by its registry name.
	 */
	record OfItem(ResourceLocation item) implements PackIdentity {
	}

	/**
	 * A block state, as listed in the pack's block ids.
	 */
	record OfBlock(IBlockState state) implements PackIdentity {
	}

	/**
	 * An entity, by its registry name.
	 */
	record OfEntity(ResourceLocation entity) implements PackIdentity {
	}

	/**
	 * A gbuffers program ({@code spidereyes}, {@code entities_translucent} or {@code entities}),
	 * optionally with the entity whose id it reports; without one, the entity id already in the
	 * tag is kept.
	 */
	record OfProgram(String program, @Nullable ResourceLocation entity) implements PackIdentity {
	}
}
