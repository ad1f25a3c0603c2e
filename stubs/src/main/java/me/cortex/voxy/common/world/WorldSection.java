// Stand-in for Voxy's WorldSection: one LoD section, 32x32x32 voxel longs (packed as Mapper says), reference-counted.
package me.cortex.voxy.common.world;

import java.util.concurrent.atomic.AtomicInteger;

public final class WorldSection {
	public final int lvl, x, y, z;
	final long[] data = new long[32 * 32 * 32];
	private final AtomicInteger refs = new AtomicInteger();

	WorldSection(int lvl, int x, int y, int z) {
		this.lvl = lvl;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Index of local cell (x, y, z), each 0-31, in the data array: y-major, then z, then x. */
	public static int getIndex(int x, int y, int z) {
		return y << 10 | z << 5 | x;
	}

	/** The live voxel array, valid while the section is held. */
	public long[] _unsafeGetRawDataArray() {
		return data;
	}

	WorldSection acquire() {
		refs.incrementAndGet();
		return this;
	}

	/** Lets go of a reference taken by WorldEngine.acquireIfExists. */
	public void release() {
		if (refs.decrementAndGet() < 0) {
			throw new IllegalStateException("Section released more often than acquired: " + this);
		}
	}

	@Override
	public String toString() {
		return "WorldSection{" + lvl + " @ " + x + "," + y + "," + z + "}";
	}
}
