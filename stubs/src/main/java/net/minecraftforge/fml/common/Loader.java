// Stand-in for Forge/FML's Loader: answers which mods are present, from a set the (stand-in) mod loader fills.
package net.minecraftforge.fml.common;

import java.util.LinkedHashSet;
import java.util.Set;

public class Loader {
	/** Ids of the present mods; the loader adds them as it finds the mods. */
	public static final Set<String> PRESENT_MODS = new LinkedHashSet<>();

	public static boolean isModLoaded(String modid) {
		return PRESENT_MODS.contains(modid);
	}
}
