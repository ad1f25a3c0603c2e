package dev.engine_room.flywheel.backend.engine.terrain;

import org.lwjgl.system.MemoryUtil;

/**
 * One region's record in the terrain region buffer, 16 bytes: {@code ivec4(chunkX, chunkY, chunkZ,
 * regionId | run << 16)}.
 */
public final class TerrainRegionInput {
	private TerrainRegionInput() {
	}

	/**
	 * The chunk coordinates are the region's lowest section; run is the slot of the first region
	 * sharing its geometry buffer. Region id and run must be below 65536.
	 */
	public static void write(long address, int chunkX, int chunkY, int chunkZ, int regionId, int run) {
		MemoryUtil.memPutInt(address, chunkX);
		MemoryUtil.memPutInt(address + 4, chunkY);
		MemoryUtil.memPutInt(address + 8, chunkZ);
		// The region id takes the low 16 bits and run the high 16: regionId 5 with run 2 gives
		// 0x00020005. The mask keeps the id out of the run bits.
		MemoryUtil.memPutInt(address + 12, regionId & 0xFFFF | run << 16);
	}
}
