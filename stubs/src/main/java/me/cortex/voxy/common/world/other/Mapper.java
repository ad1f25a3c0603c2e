// Stand-in for Voxy's Mapper: numbers the block states of a world and packs/unpacks voxel longs.
package me.cortex.voxy.common.world.other;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Voxel packing: bits 0-19 block-state id (0 = air), bits 20-28 biome id (the game stand-in has one biome, 0),
 * bits 56-59 block light, bits 60-63 sky light (0-15 each). Ids are dense: entry {@code i} has id {@code i}.
 */
public final class Mapper {
	private final Map<BlockState, StateEntry> byState = new HashMap<>();
	private final List<StateEntry> entries = new ArrayList<>();

	public Mapper() {
		getIdForBlockState(BlockState.AIR);
	}

	public static int getBlockId(long voxel) {
		return (int) (voxel & 0xFFFFF);
	}

	public static int getBiomeId(long voxel) {
		return (int) (voxel >>> 20 & 0x1FF);
	}

	/** Sky light in the high, block light in the low 4 bits. */
	public static int getLightId(long voxel) {
		return (int) (voxel >>> 56);
	}

	public static long composeMappingId(int light, int blockId, int biomeId) {
		return (long) (light & 0xFF) << 56 | (long) (biomeId & 0x1FF) << 20 | blockId & 0xFFFFF;
	}

	/** The state's id, numbering it on first sight. */
	public synchronized int getIdForBlockState(BlockState state) {
		return byState.computeIfAbsent(state, s -> {
			var e = new StateEntry(entries.size(), s);
			entries.add(e);
			return e;
		}).id;
	}

	/** Every numbered state, indexed by id. */
	public synchronized StateEntry[] getStateEntries() {
		return entries.toArray(new StateEntry[0]);
	}

	public static final class StateEntry {
		public final int id;
		public final BlockState state;

		StateEntry(int id, BlockState state) {
			this.id = id;
			this.state = state;
		}
	}
}
