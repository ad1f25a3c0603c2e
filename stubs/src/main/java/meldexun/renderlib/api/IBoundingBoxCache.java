// Stand-in for renderlib's bounding box cache interface, mixed into entities and tile entities.
package meldexun.renderlib.api;

public interface IBoundingBoxCache {
	/** Refreshes the cached render bounding box for the given partial tick. */
	void updateCachedBoundingBox(double partialTicks);
}
