package dev.engine_room.flywheel.api.lod;

import org.jspecify.annotations.Nullable;

/**
 * The surface heights a level-of-detail mod (Distant Horizons, Voxy) knows for a square patch of
 * columns beyond the loaded chunks.
 *
 * @param minX the patch's minimum x, in blocks, inclusive
 * @param minZ the patch's minimum z, in blocks, inclusive
 * @param size the patch's edge length, in blocks
 * @param tops the y of the top surface block of each column, {@code size * size} values in
 *             row-major order (x fastest), {@link Integer#MIN_VALUE} for a column the mod does not
 *             know; null when no level-of-detail data is available for the patch
 */
public record LodSurface(int minX, int minZ, int size, int @Nullable [] tops) {
	public LodSurface {
		// tops must hold one value per column, so a 16-block patch needs 256. A negative size is
		// refused, and null tops skip the length check.
		if (size < 0 || tops != null && tops.length != size * size) {
			throw new IllegalArgumentException("A surface of size " + size + " needs " + size * size + " tops");
		}
	}
}
