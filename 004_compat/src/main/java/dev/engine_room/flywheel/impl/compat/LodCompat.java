package dev.engine_room.flywheel.impl.compat;

import dev.engine_room.flywheel.api.lod.LodSurface;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Common entry point for the LoD mod integrations (Distant Horizons and Voxy). When neither
 * provides data, surfaces complete with no heights.
 */
public final class LodCompat {
	private static final List<IntConsumer> LISTENERS = new CopyOnWriteArrayList<>();
	/**
	 * Starts at -1, which no distance can equal, so the first observe() always fires the
	 * listeners.
	 */
	private static int observed = -1;

	private LodCompat() {
	}

	/**
	 * The widest LoD render distance of any loaded integration, in blocks.
	 */
	public static int distance() {
		// Either integration reports 0 when absent or disabled, so this is 0 only when neither
		// renders.
		return Math.max(DistantHorizonsCompat.distance(), VoxyCompat.distance());
	}

	/**
	 * Fired with the new render distance whenever {@link #observe observation} sees it change.
	 */
	public static void onChange(IntConsumer listener) {
		LISTENERS.add(listener);
	}

	/**
	 * Fire {@link #onChange changed} listeners if the distance changed since the last call.
	 */
	public static int observe() {
		int distance = distance();
		if (distance != observed) {
			observed = distance;
			for (var listener : LISTENERS) {
				listener.accept(distance);
			}
		}
		return distance;
	}

	/** Capture the main target's terrain depth at {@code stage} when Distant Horizons is loaded. */
	public static void captureTerrainDepth(int stage) {
		if (DistantHorizonsCompat.ACTIVE) {
			LodDepthPass.captureTerrain(stage);
		}
	}

	public static CompletableFuture<LodSurface> surface(Heightmap.Types type, int minX, int minZ, int size) {
		var level = Minecraft.getInstance().level;
		// Distant Horizons is preferred when both integrations have a distance.
		if (level != null && DistantHorizonsCompat.distance() > 0) {
			return DistantHorizonsCompat.surface(level, type, minX, minZ, size);
		}
		if (level != null && VoxyCompat.distance() > 0) {
			return VoxyCompat.surface(level, type, minX, minZ, size);
		}
		return CompletableFuture.completedFuture(new LodSurface(minX, minZ, size, null));
	}
}
