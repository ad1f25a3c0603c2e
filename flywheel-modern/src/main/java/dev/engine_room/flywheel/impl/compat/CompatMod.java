package dev.engine_room.flywheel.impl.compat;

import dev.engine_room.flywheel.impl.FlwImplXplat;

/**
 * The optional mods CrankShaft works with, and whether each is present in this run.
 */
public enum CompatMod {
	DISTANT_HORIZONS("distanthorizons"),
	IRIS("iris"),
	SODIUM("sodium"),
	VOXY("voxy");

	public final String id;
	/**
	 * Read once from the mod loader when the enum loads; the mod list does not change afterwards.
	 */
	public final boolean isLoaded;

	CompatMod(String id) {
		this.id = id;
		// Initializing this enum loads FlwImplXplat; if no implementation is found, every
		// CompatMod use fails.
		this.isLoaded = FlwImplXplat.INSTANCE.isModLoaded(id);
	}
}
