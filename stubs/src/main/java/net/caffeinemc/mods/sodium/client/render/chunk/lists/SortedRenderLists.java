// Stand-in for Sodium's SortedRenderLists: the frame's render lists, nearest region first.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.List;

import net.caffeinemc.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;

public class SortedRenderLists {
	private final ChunkRenderList[] lists;

	public SortedRenderLists(List<ChunkRenderList> lists) {
		this.lists = lists.toArray(ChunkRenderList[]::new);
	}

	/** Nearest first, or farthest first when reversed. */
	public ReversibleObjectArrayIterator<ChunkRenderList> iterator(boolean reverse) {
		return new ReversibleObjectArrayIterator<>(lists, lists.length, reverse);
	}
}
