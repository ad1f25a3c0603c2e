package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.lib.memory.MemoryBlock;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import org.lwjgl.system.MemoryUtil;

/**
 * Light of the sections the engine was given, in the layout {@code internal/instancing/light.glsl}
 * reads: per section 4096 bytes, one per block (block light in the high, sky light in the low
 * nibble), x fastest then z then y. The version changes whenever the contents do.
 */
public final class LightStorage {
	/** Words before the per-section entries of the look-up table: minimum section and extent. */
	public static final int LUT_HEADER_WORDS = 6;
	public static final int SECTION_BYTES = 16 * 16 * 16;

	private final Long2ObjectLinkedOpenHashMap<byte[]> sections = new Long2ObjectLinkedOpenHashMap<>();
	private long version;

	/** Packs section coordinates: x and z in 22 bits, y in 20. */
	public static long section(int x, int y, int z) {
		// x and z range from -2^21 to 2^21 - 1, and y from -2^19 to 2^19 - 1. Values outside these
		// ranges wrap into other sections.
		return ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | (long) y & 0xFFFFF;
	}

	public static int sectionX(long section) {
		return (int) (section >> 42);
	}

	public static int sectionY(long section) {
		// Shifting left, then arithmetically right, sign-extends the field: y = -1 is stored as 20
		// one bits and reads back as -1.
		return (int) (section << 44 >> 44);
	}

	public static int sectionZ(long section) {
		return (int) (section << 22 >> 42);
	}

	/** Stores (or replaces) the light of a section, {@link #SECTION_BYTES} bytes. */
	public synchronized void set(long section, byte[] light) {
		if (light.length != SECTION_BYTES) {
			throw new IllegalArgumentException("Section light needs " + SECTION_BYTES + " bytes, got " + light.length);
		}
		// The array is copied, so later writes to the caller's array do not change the stored
		// light.
		sections.put(section, light.clone());
		version++;
	}

	public synchronized void remove(long section) {
		// The version moves only when a section was actually stored.
		if (sections.remove(section) != null) {
			version++;
		}
	}

	public synchronized long version() {
		return version;
	}

	/**
	 * The look-up table: minimum section, extent, then one word per section of that box (x
	 * fastest, then z, then y): 0 for no light, else 1 + the section's index in
	 * {@link #sectionData()}. The caller frees the block.
	 */
	public synchronized MemoryBlock lut() {
		if (sections.isEmpty()) {
			// With no sections, the header is all zero: an extent of 0 on every axis, plus one
			// spare zero word.
			return MemoryBlock.calloc(LUT_HEADER_WORDS + 1, Integer.BYTES);
		}
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (long section : sections.keySet()) {
			minX = Math.min(minX, sectionX(section));
			minY = Math.min(minY, sectionY(section));
			minZ = Math.min(minZ, sectionZ(section));
			maxX = Math.max(maxX, sectionX(section));
			maxY = Math.max(maxY, sectionY(section));
			maxZ = Math.max(maxZ, sectionZ(section));
		}
		int sizeX = maxX - minX + 1, sizeY = maxY - minY + 1, sizeZ = maxZ - minZ + 1;
		long entries = (long) sizeX * sizeY * sizeZ;
		var lut = MemoryBlock.calloc(LUT_HEADER_WORDS + entries, Integer.BYTES);
		long ptr = lut.ptr();
		MemoryUtil.memPutInt(ptr, minX);
		MemoryUtil.memPutInt(ptr + 4, minY);
		MemoryUtil.memPutInt(ptr + 8, minZ);
		MemoryUtil.memPutInt(ptr + 12, sizeX);
		MemoryUtil.memPutInt(ptr + 16, sizeY);
		MemoryUtil.memPutInt(ptr + 20, sizeZ);
		int index = 0;
		for (long section : sections.keySet()) {
			// Example: with sizeX 2 and sizeZ 3, a section at offset x 1, y 1, z 2 from the
			// minimum gets entry 1 + 2 * (2 + 3 * 1) = 11.
			long local = (sectionX(section) - minX) + (long) sizeX * ((sectionZ(section) - minZ) + (long) sizeZ * (sectionY(section) - minY));
			// Both this loop and sectionData walk the same map in the same order, so entry k
			// points at the k-th block of section data.
			MemoryUtil.memPutInt(ptr + (LUT_HEADER_WORDS + local) * Integer.BYTES, ++index);
		}
		return lut;
	}

	/** Every section's light, back to back in look-up order. The caller frees the block. */
	public synchronized MemoryBlock sectionData() {
		// At least one zeroed section is allocated, so an empty storage still yields a valid
		// block.
		var data = MemoryBlock.calloc(Math.max(1, sections.size()), SECTION_BYTES);
		long ptr = data.ptr();
		for (byte[] light : sections.values()) {
			for (int i = 0; i < SECTION_BYTES; i++) {
				MemoryUtil.memPutByte(ptr + i, light[i]);
			}
			ptr += SECTION_BYTES;
		}
		return data;
	}
}
