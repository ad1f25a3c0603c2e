/*
 * Prints the M7-M11 reports for whichever of Sodium, Distant Horizons and NeoForge the run has
 * loaded. register attaches callbacks per mod. Sodium gets a report at stop, built from the public
 * SODIUM counters. Distant Horizons gets three callbacks: a hook before its shader pass that looks
 * for an LoD-only pixel, a surface probe at the end of the first frame, and a report at stop that
 * reads that pixel back. NeoForge gets a stencil report at the end of the first frame, built from
 * the pipeline handles that bound() records. Texels are read through OpenGL, so a Vulkan run
 * prints a fallback line instead.
 */
package example.crankshaft.modern;

import static org.lwjgl.vulkan.VK10.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;
import com.seibel.distanthorizons.common.render.blaze.postProcessing.BlazeVanillaFadeRenderer;

import dev.engine_room.flywheel.api.lod.LodSurface;
import dev.engine_room.flywheel.backend.engine.terrain.GuestTerrainGate;
import dev.engine_room.flywheel.backend.engine.terrain.TerrainDispatchers;
import dev.engine_room.flywheel.impl.compat.DistantHorizonsFade;
import dev.engine_room.flywheel.impl.compat.LodCompat;
import dev.engine_room.flywheel.impl.compat.VoxyCompat;
import dev.engine_room.flywheel.impl.extension.VulkanStencilPipelineAccess;

import me.cortex.voxy.commonImpl.VoxyInstance;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL45C;

/** M7-M11: Sodium, Distant Horizons, Voxy and NeoForge as hosts of the program, each reported when its run names the mod. */
public final class HostModsReporter {
	/** M7: renderGroup OPAQUE, TRANSLUCENT asked of Sodium's sections; drawChunkLayer OPAQUE, TRANSLUCENT reaching Sodium. */
	public static final int[] SODIUM = new int[4];
	/** M11: the handle each pipeline bound in the game's solid pass ("Main opaque"). */
	private static final Map<FrontendRenderPipeline, Long> SOLID_PASS = new LinkedHashMap<>();
	/** M8: the LoD-only pixel of the last frame, its LoD's distance and depth in the game's projection. */
	private static int[] lodPixel;
	/**
	 * Set for each candidate pixel; the scan stops as soon as lodPixel is set, so whenever
	 * lodPixel is non-null these describe that pixel.
	 */
	private static float lodDistance, lodDepth;

	private HostModsReporter() {
	}

	/**
	 * Each mod is checked on its own, so a run registers callbacks only for the mods it loads, and
	 * it may register several.
	 */
	static void register() {
		var loader = FabricLoader.getInstance();
		if (loader.isModLoaded("sodium")) {
			Reports.onStop(HostModsReporter::reportSodium);
		}
		if (loader.isModLoaded("distanthorizons")) {
			DhApi.events.bind(DhApiBeforeApplyShaderRenderEvent.class, new DhApiBeforeApplyShaderRenderEvent() {
				@Override
				public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
					findLodPixel(event.value);
				}
			});
			Reports.onFrameEnd(() -> {
				// The count equals 1 at only one frame end, so the probe runs a single time.
				if (Reports.frames() == 1) {
					reportSurfaces();
				}
			});
			Reports.onStop(HostModsReporter::reportLod);
		}
		if (loader.isModLoaded("neoforge")) {
			Reports.onFrameEnd(() -> {
				if (Reports.frames() == 1) {
					reportStencil();
				}
			});
		}
	}

	/**
	 * Only the solid pass is kept. A pipeline bound again overwrites its handle, and the
	 * LinkedHashMap keeps first-bind order for the M11 line.
	 */
	public static void bound(String pass, FrontendRenderPipeline pipeline, long handle) {
		if (pass.equals("Main opaque")) {
			SOLID_PASS.put(pipeline, handle);
		}
	}

	private static String device() {
		// Any colour texture that is not a GlTexture counts as Vulkan.
		return Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture() instanceof GlTexture ? "opengl" : "vulkan";
	}

	private static void reportSodium() {
		int[] n = SODIUM;
		// The skipped counts are differences: renderGroup OPAQUE 10 against drawChunkLayer OPAQUE
		// 7 prints 3 skipped.
		Reports.print("M7", device() + ", " + Reports.frames() + " frames: GuestTerrainGate.enabled " + GuestTerrainGate.enabled() + " (TerrainDispatchers.isSupported "
				+ TerrainDispatchers.isSupported() + "); renderGroup OPAQUE " + n[0] + " TRANSLUCENT " + n[1] + ", Sodium's drawChunkLayer OPAQUE " + n[2]
				+ " TRANSLUCENT " + n[3] + ", skipped as drawn by the engine OPAQUE " + (n[0] - n[2]) + " TRANSLUCENT " + (n[1] - n[3])
				+ "; grass pixel " + Reports.pixelAt(4.5, 5.0, 20.5));
	}

	/**
	 * Before DH applies its LoDs the main depth holds only the game's: the top-most pixel of the middle column the game
	 * left empty whose LoD lies past the vanilla radius, with the depth that LoD has in the game's projection.
	 */
	private static void findLodPixel(DhApiRenderParam params) {
		var mc = Minecraft.getInstance();
		var main = mc.gameRenderer.mainRenderTarget();
		// Returns before lodPixel is reset, so on a run without a GL depth texture it stays null
		// and reportLod prints its fallback.
		if (!(main.getDepthTexture() instanceof GlTexture depth)) {
			return;
		}
		int lod = DhApi.Delayed.renderProxy.getDhDepthTextureGlId().payload;
		var dhInverse = joml(params.dhInverseMvmProjectionMatrix);
		var viewProjection = joml(params.mcProjectionMatrix).mul(joml(params.mcModelViewMatrix));
		// Render distance in chunks plus 2√2 chunks, times 16 blocks: 8 chunks gives about (8 +
		// 2.83) × 16 ≈ 173 blocks.
		float radius = (mc.options.getEffectiveRenderDistance() + 2.0F * (float) Math.sqrt(2)) * 16.0F;
		// Cleared every frame, so a frame with no match drops the previous frame's pixel.
		lodPixel = null;
		int x = main.width / 2;
		// GL rows count upward, so the scan starts at the top row of the middle column and moves
		// down until a pixel qualifies.
		for (int y = main.height - 1; y >= 0 && lodPixel == null; y--) {
			// Both depths are reversed: 0 is the sky (or no LoD).
			float l = read(depth.glId(), x, y, GL45C.GL_DEPTH_COMPONENT) == 0.0F ? read(lod, x, y, GL45C.GL_DEPTH_COMPONENT) : 0.0F;
			if (l > 0.0F) {
				// Maps the pixel centre and the 0..1 LoD depth into -1..1 device coordinates, then
				// unprojects them with DH's inverse matrix.
				var p = dhInverse.transform(new Vector4f((x + 0.5F) / main.width * 2 - 1, (y + 0.5F) / main.height * 2 - 1, l * 2 - 1, 1));
				// Perspective divide; w is then reset to 1 so the point can be projected again
				// with the game's matrices.
				p.div(p.w).w = 1;
				lodDistance = (float) Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
				var clip = viewProjection.transform(p);
				// The game's clip z after the divide, mapped from -1..1 to 0..1 depth.
				lodDepth = clip.z / clip.w * 0.5F + 0.5F;
				// A hit within the radius leaves lodPixel null, so the scan moves on to lower
				// rows.
				lodPixel = lodDistance > radius ? new int[] {x, y} : null;
			}
		}
	}

	private static void reportLod() {
		var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		// M8 and M9 both need this pixel and GL readback, so they share one explanatory line.
		if (!(main.getDepthTexture() instanceof GlTexture depth) || lodPixel == null) {
			String why = device() + ": not read back (texels are read with OpenGL here, the job's host) or no LoD-only pixel past the vanilla radius";
			Reports.print("M8", why);
			Reports.print("M9", why);
			return;
		}
		int x = lodPixel[0], y = lodPixel[1];
		Reports.print("M8", "LoD-only pixel " + x + "," + y + ": LoD " + lodDistance + " blocks away, its depth in the game's projection " + lodDepth
				+ "; main depth after LodDepthPass " + read(depth.glId(), x, y, GL45C.GL_DEPTH_COMPONENT));
		GpuTexture mask = DistantHorizonsFade.mask();
		// The grass block's screen position, read as terrain in front for comparison with the
		// LoD-only pixel.
		int[] grass = Reports.screen(4.5, 5.0, 20.5);
		Reports.print("M9", "DistantHorizonsFade.mask " + mask.getFormat() + ": LoD-only pixel " + read(((GlTexture) mask).glId(), x, y, GL45C.GL_RED)
				+ ", terrain in front (grass " + grass[0] + "," + grass[1] + ", depth " + read(depth.glId(), grass[0], grass[1], GL45C.GL_DEPTH_COMPONENT) + ") "
				+ read(((GlTexture) mask).glId(), grass[0], grass[1], GL45C.GL_RED) + "; DH's fade renderer sampled it in place of the depth: "
				+ (BlazeVanillaFadeRenderer.INSTANCE.mcDepthTextureWrapper.getTextureView().texture() == mask));
	}

	/** LodCompat.surface/distance have no caller in the program: called here; VoxyCompat.surface (Heights) for a Voxy world Voxy builds of the level. */
	private static void reportSurfaces() {
		var level = Minecraft.getInstance().level;
		// Any failure, including a checked exception from get(), is rethrown unchecked.
		try {
			Reports.print("M10", "LodCompat (no caller in the program, called here): distance " + LodCompat.distance() + ", surface(OCEAN_FLOOR, 20, 20, 4) tops "
					+ tops(LodCompat.surface(Heightmap.Types.OCEAN_FLOOR, 20, 20, 4).get()) + ", surface(MOTION_BLOCKING, -2, 0, 4) tops "
					+ tops(LodCompat.surface(Heightmap.Types.MOTION_BLOCKING, -2, 0, 4).get()));
			// The level is set only for these probes; the finally block clears it even when a
			// probe throws.
			VoxyInstance.INSTANCE.setLevel(level);
			Reports.print("M10", "Voxy absent: VoxyCompat.distance " + VoxyCompat.distance() + "; VoxyCompat.surface (public, no caller, reaches Heights without init) on the Voxy world Voxy built of the level: "
					+ "surface(OCEAN_FLOOR, 20, 20, 4) tops " + tops(VoxyCompat.surface(level, Heightmap.Types.OCEAN_FLOOR, 20, 20, 4).get())
					+ ", surface(MOTION_BLOCKING, -2, 0, 4) tops " + tops(VoxyCompat.surface(level, Heightmap.Types.MOTION_BLOCKING, -2, 0, 4).get()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			VoxyInstance.INSTANCE.setLevel(null);
		}
	}

	private static String tops(LodSurface surface) {
		// A null array prints "null" and Integer.MIN_VALUE entries print as MIN: {64, MIN_VALUE}
		// gives "[64, MIN]".
		return surface.tops() == null ? "null" : Arrays.toString(Arrays.stream(surface.tops()).mapToObj(t -> t == Integer.MIN_VALUE ? "MIN" : "" + t).toArray());
	}

	/** The main target's depth format, and the stencil variant of each pipeline the game's solid pass bound. */
	private static void reportStencil() {
		// This report needs a FrontendRenderPipeline for solid terrain; without one it prints the
		// device and stops.
		if (!(RenderSystem.getCompiledPipeline(RenderPipelines.SOLID_TERRAIN) instanceof FrontendRenderPipeline terrain)) {
			Reports.print("M11", device() + ": no Vulkan pipelines, nothing to bind");
			return;
		}
		var depth = Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture().getFormat();
		// The Vulkan format number is the key used to ask each pipeline for its stencil variant.
		int vk = VulkanConst.toVk(depth);
		var text = new StringBuilder("main target depth " + depth + " (" + vk + "), ClientHooks.getStencilFormat " + ClientHooks.getStencilFormat()
				+ "; the game's solid pass bound");
		// Marks each recorded handle as that pipeline's stencil variant for the main depth format
		// or not, with the handle printed in hex.
		SOLID_PASS.forEach((pipeline, handle) -> text.append(" ").append(pipeline)
				.append(handle == ((VulkanStencilPipelineAccess) pipeline.backend()).flywheel$stencilPipeline(vk) ? " variant " : " not the variant ").append(vk)
				.append(" 0x").append(Long.toHexString(handle)).append(";"));
		// D32_SFLOAT has no stencil aspect; if the call throws UnsupportedOperationException its
		// message is appended, and if not, nothing is.
		try {
			((VulkanStencilPipelineAccess) terrain.backend()).flywheel$stencilPipeline(VK_FORMAT_D32_SFLOAT);
		} catch (UnsupportedOperationException e) {
			text.append(" a D32_SFLOAT pass (126, no stencil): ").append(e.getMessage());
		}
		Reports.print("M11", text.toString());
	}

	private static Matrix4f joml(DhApiMat4f matrix) {
		float[] values = new float[16];
		matrix.putValuesInArray(values);
		// JOML's set(float[]) reads column-major, so the transpose reads DH's sixteen values the
		// other way round.
		return new Matrix4f().set(values).transpose();
	}

	/** One float texel of a GL texture (x right, y up). */
	private static float read(int id, int x, int y, int format) {
		float[] v = new float[1];
		// Reads a 1×1×1 region of mip level 0 as one float; callers pass GL_DEPTH_COMPONENT for
		// depth textures and GL_RED for the fade mask.
		GL45C.glGetTextureSubImage(id, 0, x, y, 0, 1, 1, 1, format, GL45C.GL_FLOAT, v);
		return v[0];
	}
}
