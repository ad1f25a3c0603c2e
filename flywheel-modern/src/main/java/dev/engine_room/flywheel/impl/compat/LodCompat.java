/*
 * Puts the two LOD providers behind one facade. The effective distance is the larger of the two,
 * and listeners hear when it changes. Depth capture and GPU warm-up go to LodDepthPass only while
 * Distant Horizons is active. Heightmap surfaces come from whichever provider reports a positive
 * distance.
 */
package dev.engine_room.flywheel.impl.compat;

import dev.engine_room.flywheel.api.lod.LodSurface;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LodCompat {
	private static final List<IntConsumer> LISTENERS = new CopyOnWriteArrayList<>();
	/**
	 * Starts at -1 so the first observe call notifies listeners even when the distance is 0.
	 */
	private static int observed = -1;
	private static boolean depthInitialized;

	private LodCompat() {
	}

	/**
	 * Called from LodDepthPass's static initializer, so destroyGpuResources closes that pass only
	 * once its class has been loaded.
	 */
	static void depthInitialized() {
		depthInitialized = true;
	}

	/**
	 * Precompiles only when Distant Horizons is active and no shader pack is in use; touching
	 * LodDepthPass here also loads it, which marks depth as initialized.
	 */
	public static void warmGpuResources() {
		if (DistantHorizonsCompat.ACTIVE && !ShadersModHelper.isShaderPackInUse()) {
			LodDepthPass.warm();
		}
	}

	public static void destroyGpuResources() {
		if (depthInitialized) {
			LodDepthPass.close();
			depthInitialized = false;
		}
		DistantHorizonsCompat.destroyGpuResources();
	}

	public static int distance() {
		return Math.max(DistantHorizonsCompat.distance(), VoxyCompat.distance());
	}

	public static void onChange(IntConsumer listener) {
		LISTENERS.add(listener);
	}

	/**
	 * Polled rather than pushed: listeners run on the caller's thread only when the value differs
	 * from the last observed one. For example, 0 then 64 fires once, and a repeated 64 fires
	 * nothing.
	 */
	public static int observe() {
		int distance = distance();
		if (distance != observed) {
			observed = distance;
			for (IntConsumer listener : LISTENERS) {
				listener.accept(distance);
			}
		}
		return distance;
	}

	/**
	 * @param stage 0 is the opaque terrain, 1 is before translucent, and 2 is after translucent.
	 */
	public static void captureTerrainDepth(int stage) {
		// The stage is used as an index into three capture slots, so only 0, 1 and 2 are valid.
		if (DistantHorizonsCompat.ACTIVE) {
			LodDepthPass.captureTerrain(stage);
		}
	}

	/**
	 * Distant Horizons takes precedence when both report a distance; with no level or no active
	 * provider, an already-completed surface with null data is returned.
	 */
	public static CompletableFuture<LodSurface> surface(Heightmap.Types type, int minX, int minZ, int size) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null && DistantHorizonsCompat.distance() > 0) {
			return DistantHorizonsCompat.surface(level, type, minX, minZ, size);
		}
		if (level != null && VoxyCompat.distance() > 0) {
			return VoxyCompat.surface(level, type, minX, minZ, size);
		}
		return CompletableFuture.completedFuture(new LodSurface(minX, minZ, size, null));
	}
}
