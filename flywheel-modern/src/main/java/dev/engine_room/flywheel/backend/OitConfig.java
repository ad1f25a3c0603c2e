package dev.engine_room.flywheel.backend;

import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.compile.ProgramAvailability;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Order-independent transparency settings, from system properties:
 * {@code crankshaft.oit.insertMode} (kbuffer, mlab or abuffer; unset for wavelet OIT) and
 * {@code crankshaft.oit.coefficientArray} (read the wavelet coefficients from one array texture).
 */
public final class OitConfig {
	private OitConfig() {
	}

	public static boolean coefficientArray() {
		// True only when the property reads "true" in any case. An unset property means false.
		return Boolean.getBoolean("crankshaft.oit.coefficientArray");
	}

	/**
	 * The configured insert mode, or null for wavelet OIT, also when the insert programs failed to
	 * build since the last reload.
	 */
	public static @Nullable OitInsertMode resolveInsertMode() {
		// The empty default makes an unset property select wavelet OIT.
		String name = System.getProperty("crankshaft.oit.insertMode", "");
		if (name.isEmpty()) {
			return null;
		}
		// For example, "mlab" becomes MLAB. An unknown name throws IllegalArgumentException.
		var mode = OitInsertMode.valueOf(name.toUpperCase(Locale.ROOT));
		return ProgramAvailability.available(ProgramAvailability.insert(mode)) ? mode : null;
	}
}
