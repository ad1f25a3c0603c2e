// Stand-in for Sodium's ChunkRenderList: one region's sections to draw this frame, as a 256-bit mask.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;

public class ChunkRenderList {
	/** Bit i: section i of the region is visible and has geometry. */
	public final long[] sectionsWithGeometryMap = new long[RenderRegion.SIZE / 64];
	private final RenderRegion region;
	private boolean empty = true;

	public ChunkRenderList(RenderRegion region) {
		this.region = region;
	}

	public RenderRegion getRegion() {
		return region;
	}

	public void add(int section) {
		sectionsWithGeometryMap[section >> 6] |= 1L << (section & 63);
		empty = false;
	}

	public boolean isEmpty() {
		return empty;
	}

	/** The listed sections, lowest index first or (reversed) last. */
	public ByteIterator sectionsWithGeometryIterator(boolean reverse) {
		int step = reverse ? -1 : 1;
		return new ByteIterator() {
			private int next = find(reverse ? RenderRegion.SIZE - 1 : 0);

			private int find(int from) {
				for (int i = from; i >= 0 && i < RenderRegion.SIZE; i += step) {
					if ((sectionsWithGeometryMap[i >> 6] & 1L << (i & 63)) != 0) {
						return i;
					}
				}
				return -1;
			}

			@Override
			public boolean hasNext() {
				return next >= 0;
			}

			@Override
			public int nextByteAsInt() {
				int section = next;
				next = find(section + step);
				return section;
			}
		};
	}

	/** The listed sections holding animated sprites; null when none does (in the game's atlas none animates, see RenderRegion.getAnimatedSprites). */
	public ByteIterator sectionsWithSpritesIterator() {
		return null;
	}
}
