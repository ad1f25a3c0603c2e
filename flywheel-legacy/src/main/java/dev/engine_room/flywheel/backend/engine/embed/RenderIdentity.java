package dev.engine_room.flywheel.backend.engine.embed;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

/**
 * What a group of instances draws, as shader packs identify it: a block entity by its block
 * state (kind 1), an entity by its registry key (kind 2).
 *
 * @param kind        the {@link TaggedEnvironment} tag kind
 * @param block       the block state of a block entity, else null
 * @param entity      the registry key of an entity, else null
 * @param localPlayer whether the entity is the client's own player
 */
public record RenderIdentity(int kind, @Nullable IBlockState block, @Nullable ResourceLocation entity, boolean localPlayer) {
	/**
	 * Kind 1 with no entity key. localPlayer is always false for block entities.
	 */
	public static RenderIdentity blockEntity(IBlockState block) {
		return new RenderIdentity(TaggedEnvironment.BLOCK_ENTITY, block, null, false);
	}

	/**
	 * Kind 2 with a null block state.
	 */
	public static RenderIdentity entity(ResourceLocation entity, boolean localPlayer) {
		return new RenderIdentity(TaggedEnvironment.ENTITY, null, entity, localPlayer);
	}
}
