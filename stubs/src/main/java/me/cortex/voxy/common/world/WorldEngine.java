// Stand-in for Voxy's WorldEngine: a world's LoD store, levels 0-4 of 32^3-cell sections (a level-L cell spans 2^L blocks), filled from the game level's blocks; reference-counted, freed at the last release.
package me.cortex.voxy.common.world;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.VoxyInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldEngine {
	public static final int MAX_LOD_LAYER = 4;

	public final VoxyInstance instanceIn;
	private final Mapper mapper = new Mapper();
	@SuppressWarnings("unchecked")
	private final Long2ObjectOpenHashMap<WorldSection>[] sections = new Long2ObjectOpenHashMap[MAX_LOD_LAYER + 1];
	/** Starts with the instance's own reference. */
	private int refs = 1;
	private volatile boolean live = true;

	public WorldEngine(VoxyInstance instanceIn) {
		this.instanceIn = instanceIn;
		for (int i = 0; i <= MAX_LOD_LAYER; i++) {
			sections[i] = new Long2ObjectOpenHashMap<>();
		}
	}

	public Mapper getMapper() {
		return mapper;
	}

	public boolean isLive() {
		return live;
	}

	/** Keeps the engine from being freed; throws IllegalStateException once it is. */
	public synchronized void acquireRef() {
		if (!live) {
			throw new IllegalStateException("World engine already freed");
		}
		refs++;
	}

	/** The last release frees the sections. */
	public synchronized void releaseRef() {
		if (!live) {
			throw new IllegalStateException("World engine already freed");
		}
		if (--refs == 0) {
			live = false;
			for (var map : sections) {
				map.clear();
			}
		}
	}

	/** Section (x, y, z) of level lvl, acquired (release it), or null if the engine holds none there. */
	public synchronized WorldSection acquireIfExists(int lvl, int x, int y, int z) {
		if (!live) {
			throw new IllegalStateException("World engine already freed");
		}
		var s = sections[lvl].get(key(x, y, z));
		return s == null ? null : s.acquire();
	}

	/**
	 * Fills every level from the blocks: level 0 takes each block with its sky light (15 down to the first
	 * occluding block); a coarser cell takes the first non-air of its 8 children, upper children first, and the
	 * highest sky and block light among them.
	 */
	public synchronized void ingest(Level level) {
		int minY = level.getMinY(), maxY = level.getMaxY();
		for (int x = 0; x < level.sizeX(); x++) {
			for (int z = 0; z < level.sizeZ(); z++) {
				int sky = 15;
				for (int y = maxY; y >= minY; y--) {
					BlockState s = level.getBlockState(x, y, z);
					if (s.canOcclude()) {
						sky = 0;
					}
					set(0, x, y, z, Mapper.composeMappingId(sky << 4, mapper.getIdForBlockState(s), 0));
				}
			}
		}
		for (int lvl = 1; lvl <= MAX_LOD_LAYER; lvl++) {
			for (int x = 0; x <= level.sizeX() - 1 >> lvl; x++) {
				for (int z = 0; z <= level.sizeZ() - 1 >> lvl; z++) {
					for (int y = minY >> lvl; y <= maxY >> lvl; y++) {
						long pick = 0;
						int sky = 0, block = 0;
						for (int i = 7; i >= 0; i--) {
							long v = get(lvl - 1, x * 2 + (i & 1), y * 2 + (i >> 2), z * 2 + (i >> 1 & 1));
							sky = Math.max(sky, (int) (v >>> 60));
							block = Math.max(block, Mapper.getLightId(v) & 15);
							if (Mapper.getBlockId(pick) == 0) {
								pick = v;
							}
						}
						set(lvl, x, y, z, Mapper.composeMappingId(sky << 4 | block, Mapper.getBlockId(pick), Mapper.getBiomeId(pick)));
					}
				}
			}
		}
	}

	private long get(int lvl, int x, int y, int z) {
		var s = sections[lvl].get(key(x >> 5, y >> 5, z >> 5));
		return s == null ? 0 : s.data[WorldSection.getIndex(x & 31, y & 31, z & 31)];
	}

	private void set(int lvl, int x, int y, int z, long voxel) {
		int sx = x >> 5, sy = y >> 5, sz = z >> 5;
		sections[lvl].computeIfAbsent(key(sx, sy, sz), k -> new WorldSection(lvl, sx, sy, sz)).data[WorldSection.getIndex(x & 31, y & 31, z & 31)] = voxel;
	}

	private static long key(int x, int y, int z) {
		return ((long) x & 0xFFFFFF) << 40 | ((long) z & 0xFFFFFF) << 16 | (long) y & 0xFFFF;
	}

	@Override
	public synchronized String toString() {
		int n = 0;
		for (var map : sections) {
			n += map.size();
		}
		return "WorldEngine{" + n + " sections, " + mapper.getStateEntries().length + " states}";
	}
}
