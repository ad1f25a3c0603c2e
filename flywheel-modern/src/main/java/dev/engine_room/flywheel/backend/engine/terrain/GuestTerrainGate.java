package dev.engine_room.flywheel.backend.engine.terrain;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.engine_room.flywheel.impl.compat.CompatMod;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/**
 * Whether Sodium's terrain is drawn GPU-driven by a {@link TerrainDispatcher}, and the frame's
 * Sodium state its draws read: the camera (split into blocks and a fraction) and Sodium's
 * uniforms. Render thread only.
 */
public final class GuestTerrainGate {
	/**
	 * Set while the dispatcher draws terrain through a shader pack's programs.
	 */
	public static boolean packActive;
	/**
	 * The camera is split into whole blocks and a fraction: x = 100.25 gives intX 100 and fracX
	 * 0.25.
	 */
	public static int cameraIntX;
	public static int cameraIntY;
	public static int cameraIntZ;
	public static float cameraFracX;
	public static float cameraFracY;
	public static float cameraFracZ;

	/**
	 * Both buffers are unset until setSodiumUniforms runs, and globals() needs uniforms set.
	 */
	private static GpuBuffer uniforms;
	private static GpuBuffer sectionTimeInfo;
	/**
	 * Until the shader mod installs its suppliers, these report no shadow pass and a resolution of
	 * 0.
	 */
	private static BooleanSupplier shadowPass = () -> false;
	private static IntSupplier shadowResolution = () -> 0;

	private GuestTerrainGate() {
	}

	/**
	 * True with Sodium present and a terrain dispatcher available; then the engine draws the
	 * terrain outside the level's open render pass.
	 */
	public static boolean enabled() {
		// TerrainDispatchers.isSupported() returns false, so this is false even with Sodium
		// loaded.
		return CompatMod.SODIUM.isLoaded && TerrainDispatchers.isSupported();
	}

	public static void setSodiumCamera(int intX, int intY, int intZ, float fracX, float fracY, float fracZ) {
		cameraIntX = intX;
		cameraIntY = intY;
		cameraIntZ = intZ;
		cameraFracX = fracX;
		cameraFracY = fracY;
		cameraFracZ = fracZ;
	}

	/**
	 * Sodium's terrain uniform buffer ({@code u_Globals}) and its per-section build times (an
	 * R32_SINT texel per region id * 256 + section).
	 */
	public static void setSodiumUniforms(GpuBuffer uniformBuffer, GpuBuffer sectionTimes) {
		uniforms = uniformBuffer;
		sectionTimeInfo = sectionTimes;
	}

	public static GpuBufferSlice globals() {
		return uniforms.slice();
	}

	public static GpuBuffer sectionTimeInfo() {
		return sectionTimeInfo;
	}

	/**
	 * The shader mod's shadow-pass state and shadow-map size, read when asked.
	 */
	public static void setShadowPass(BooleanSupplier active) {
		// The supplier itself is kept rather than its value, so every read sees the current state.
		shadowPass = active;
	}

	public static void setShadowResolution(IntSupplier resolution) {
		shadowResolution = resolution;
	}
}
