// Stand-in for Voxy's WorldIdentifier: names a game level for Voxy and holds the WorldEngine built for it.
package me.cortex.voxy.commonImpl;

import java.util.Map;
import java.util.WeakHashMap;

import me.cortex.voxy.common.world.WorldEngine;
import net.minecraft.world.level.Level;

public final class WorldIdentifier {
	private static final Map<Level, WorldIdentifier> IDS = new WeakHashMap<>();

	volatile WorldEngine engine;

	private WorldIdentifier() {
	}

	/** The identifier of a level, or null for none. */
	public static WorldIdentifier of(Level level) {
		if (level == null) {
			return null;
		}
		synchronized (IDS) {
			return IDS.computeIfAbsent(level, l -> new WorldIdentifier());
		}
	}

	/** The level's engine once Voxy has built it; null before that and once it is freed. */
	public WorldEngine getNullable() {
		var e = engine;
		return e != null && e.isLive() ? e : null;
	}
}
