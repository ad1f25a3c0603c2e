package dev.engine_room.flywheel.impl;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The user's options, as the mod loader's config reads them.
 */
public interface FlwConfig {
	/**
	 * The backend the user asked for, or null for the supported backend of highest priority. A
	 * backend that is not registered or not supported is passed over.
	 */
	@Nullable Identifier backend();
}
