package dev.engine_room.flywheel.backend.engine.terrain;

/**
 * Picks the terrain dispatcher. The only one is the shader-pack dispatcher, which the Iris
 * integration puts in front of both methods while a pack is in use; without a pack there is none.
 */
public final class TerrainDispatchers {
	private TerrainDispatchers() {
	}

	public static boolean isSupported() {
		// This always returns false, so GuestTerrainGate.enabled() is always false.
		return false;
	}

	public static TerrainDispatcher create() {
		// This always throws; call it only when isSupported() is true.
		throw new UnsupportedOperationException("No terrain dispatcher without a shader pack");
	}
}
