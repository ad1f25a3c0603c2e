package dev.engine_room.flywheel.api.backend;

import dev.engine_room.flywheel.api.instance.Instance;

import java.util.List;

import net.minecraft.util.math.BlockPos;

/**
 * The per-level renderer a {@link Backend} creates.
 */
public interface Engine {
	/**
	 * A block being broken: its position, its breaking progress (the index of the crumbling
	 * texture stage) and the instances drawn for it.
	 */
	record CrumblingBlock(BlockPos pos, int progress, List<Instance> instances) {
	}
}
