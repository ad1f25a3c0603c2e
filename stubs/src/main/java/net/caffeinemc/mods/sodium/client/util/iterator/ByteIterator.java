// Stand-in for Sodium's ByteIterator: walks small indices (a region's section indices, 0-255) without boxing.
package net.caffeinemc.mods.sodium.client.util.iterator;

public interface ByteIterator {
	boolean hasNext();

	int nextByteAsInt();
}
