package dev.engine_room.flywheel.impl.compat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.FrameBufferCache;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.opengl.GlTextureView;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingEngine;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataCache;
import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiBlazeTextureWrapper;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiAfterRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import dev.engine_room.flywheel.api.lod.LodSurface;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Distant Horizons integration: reports DH's LoD render distance, reads LoD terrain heights, and
 * draws DH's depth into the main render target after DH renders. The depth draw is skipped while a
 * shader pack is in use.
 */
public final class DistantHorizonsCompat {
	/**
	 * Resolved once at class load; when false, no Distant Horizons API class is touched, since
	 * every API use sits in Internals.
	 */
	public static final boolean ACTIVE = CompatMod.DISTANT_HORIZONS.isLoaded;

	private DistantHorizonsCompat() {
	}

	public static void init() {
		if (ACTIVE) {
			// Binding the DH events is what makes the depth draw happen; without init nothing is
			// ever written.
			Internals.bind();
		}
	}

	/**
	 * The current LoD render distance in blocks; 0 when DH is absent, its rendering is disabled, or
	 * it is not in the default rendering mode.
	 */
	public static int distance() {
		return ACTIVE ? Internals.distance() : 0;
	}

	/**
	 * Unlike distance(), this does not check ACTIVE, so callers must only reach it when DH is
	 * loaded, as LodCompat does by requiring distance() > 0 first.
	 */
	public static CompletableFuture<LodSurface> surface(ClientLevel level, Heightmap.Types type, int minX, int minZ, int size) {
		return Internals.surface(level, type.isOpaque(), minX, minZ, size);
	}

	private static final class Internals {
		/**
		 * Columns are read in 64-block squares so a cache spans one aligned section at a time.
		 */
		private static final int SECTION = 64;
		/**
		 * Two daemon reader threads keep terrain reads off the render thread and never block
		 * shutdown.
		 */
		private static final ExecutorService READS = Executors.newFixedThreadPool(2, Thread.ofPlatform()
				.daemon().name("CrankShaft LoD read ", 0).factory());

		/**
		 * Render parameters of the last non-cancelled before-apply-shader event, consumed by the
		 * following after-render event.
		 */
		private static @Nullable DhApiRenderParam applied;
		private static @Nullable GlTextureView glDepth;

		static void bind() {
			DhApi.events.bind(DhApiBeforeApplyShaderRenderEvent.class, new DhApiBeforeApplyShaderRenderEvent() {
				@Override
				public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
					// A cancelled event clears the stored parameters, so the matching after-render
					// event draws nothing.
					applied = event.isEventCanceled() ? null : event.value;
				}
			});
			DhApi.events.bind(DhApiAfterRenderEvent.class, new DhApiAfterRenderEvent() {
				@Override
				public void afterRender(DhApiEventParam<Void> event) {
					var param = applied;
					// Cleared before use so each parameter set is drawn at most once, even if a
					// later after-render event has no preceding before-apply event.
					applied = null;
					if (param != null && !ShadersModHelper.isShaderPackInUse()) {
						write(param);
					}
				}
			});
		}

		static int distance() {
			var configs = DhApi.Delayed.configs;
			if (configs == null) {
				return 0;
			}
			var graphics = configs.graphics();
			// The config is in chunks; 16 blocks per chunk, so 12 chunks gives 192 blocks.
			return graphics.renderingEnabled().getValue() && graphics.renderingMode().getValue() == EDhApiRendererMode.DEFAULT ? graphics.chunkRenderDistance().getValue() * 16 : 0;
		}

		static CompletableFuture<LodSurface> surface(ClientLevel level, Predicate<BlockState> opaque, int minX, int minZ, int size) {
			var proxy = DhApi.Delayed.worldProxy;
			var repo = DhApi.Delayed.terrainRepo;
			// Falls through to an empty surface when DH has not finished loading its world or the
			// level has no wrapper.
			var wrapper = proxy != null && repo != null && proxy.worldLoaded() ? levelWrapper(proxy, level) : null;
			if (wrapper == null) {
				return CompletableFuture.completedFuture(new LodSurface(minX, minZ, size, null));
			}
			return CompletableFuture.supplyAsync(() -> new LodSurface(minX, minZ, size, tops(repo, wrapper, opaque, minX, minZ, size)), READS);
		}

		private static @Nullable IDhApiLevelWrapper levelWrapper(IDhApiWorldProxy proxy, ClientLevel level) {
			var dimension = level.dimension().identifier().toString();
			IDhApiLevelWrapper named = null;
			// An identity match wins at once; the first wrapper with the same dimension name is
			// only a fallback.
			for (var wrapper : proxy.getAllLoadedLevelWrappers()) {
				if (wrapper.getWrappedMcObject() == level) {
					return wrapper;
				}
				if (named == null && wrapper.getDimensionName().equals(dimension)) {
					named = wrapper;
				}
			}
			return named;
		}

		private static int[] tops(IDhApiTerrainDataRepo repo, IDhApiLevelWrapper wrapper, Predicate<BlockState> opaque, int minX, int minZ, int size) {
			var tops = new int[size * size];
			// Columns with no opaque point keep Integer.MIN_VALUE, which marks them as having no
			// height.
			Arrays.fill(tops, Integer.MIN_VALUE);
			try (var cache = repo.createSoftCache()) {
				// floorDiv keeps negative coordinates in the right section: minZ = -1 falls in
				// section -1, not 0.
				for (int sz = Math.floorDiv(minZ, SECTION); sz <= Math.floorDiv(minZ + size - 1, SECTION); sz++) {
					for (int sx = Math.floorDiv(minX, SECTION); sx <= Math.floorDiv(minX + size - 1, SECTION); sx++) {
						section(repo, wrapper, cache, opaque, tops, minX, minZ, size, sx, sz);
					}
				}
			}
			return tops;
		}

		private static void section(IDhApiTerrainDataRepo repo, IDhApiLevelWrapper wrapper, IDhApiTerrainDataCache cache, Predicate<BlockState> opaque, int[] tops, int minX, int minZ, int size, int sx, int sz) {
			// Clip the section to the requested square; e.g. minX = 100, size = 50 with sx = 1
			// covers x 100 to 127.
			int x0 = Math.max(minX, sx * SECTION);
			int x1 = Math.min(minX + size, (sx + 1) * SECTION);
			int z0 = Math.max(minZ, sz * SECTION);
			int z1 = Math.min(minZ + size, (sz + 1) * SECTION);
			for (int z = z0; z < z1; z++) {
				for (int x = x0; x < x1; x++) {
					var column = repo.getColumnDataAtBlockPos(wrapper, x, z, cache);
					if (!column.success) {
						// One failed column stops the rest of this section, leaving those columns
						// at Integer.MIN_VALUE; other sections are still read.
						return;
					}
					for (var point : column.payload) {
						var state = (BlockState) point.blockStateWrapper.getWrappedMcObject();
						// The first opaque point in the payload sets the height, and the scan
						// stops there.
						if (state != null && opaque.test(state)) {
							tops[(z - minZ) * size + (x - minX)] = point.topYBlockPos;
							break;
						}
					}
				}
			}
		}

		/**
		 * DH's depth texture as a view. On Blaze3D it comes from DH's texture wrapper; otherwise the
		 * raw GL id is wrapped, and the wrapper is reused while the id and the main target size match.
		 */
		private static GpuTextureView depthView(IDhApiRenderProxy proxy) {
			if (proxy.getRenderingEngine() == EDhApiRenderingEngine.BLAZE_3D) {
				var wrapper = payload(proxy.getDhDepthTextureBlazeWrapper());
				var textures = (Object[]) wrapper.getWrappedMcObject();
				// The wrapped object is an array, and the view is taken from index 1.
				return (GpuTextureView) textures[1];
			}
			var glId = payload(proxy.getDhDepthTextureGlId());
			var render = Minecraft.getInstance().gameRenderer.mainRenderTarget();
			var view = glDepth;
			// The foreign texture is rewrapped when DH's GL id changes or the main target is
			// resized, since the wrapper fixes its size at creation.
			if (view == null || view.glId() != glId || view.getWidth(0) != render.width || view.getHeight(0) != render.height) {
				view = glDepth = wrapForeign(glId, render.width, render.height);
			}
			return view;
		}

		// The two anonymous subclasses exist for the protected constructors.
		private static GlTextureView wrapForeign(int id, int width, int height) {
			var cache = new FrameBufferCache();
			var texture = new GlTexture(GlTexture.USAGE_TEXTURE_BINDING, "Distant Horizons depth", GpuFormat.D32_FLOAT, width, height, 1, 1, id, cache) {
			};
			return new GlTextureView(texture, 0, 1, cache) {
			};
		}

		private static <T> T payload(DhApiResult<T> result) {
			if (!result.success) {
				// Any failed DH result aborts the depth write with DH's message.
				throw new IllegalStateException(result.message);
			}
			return result.payload;
		}

		/**
		 * Draws DH's depth into the main render target, using DH's inverse view-projection and the
		 * vanilla view-projection of this frame.
		 */
		private static void write(DhApiRenderParam param) {
			var proxy = DhApi.Delayed.renderProxy;
			// Projection times model-view, so the combined matrix applies the view first.
			var mcViewProjection = DistantHorizonsFade.joml(param.mcProjectionMatrix).mul(DistantHorizonsFade.joml(param.mcModelViewMatrix));
			// The far depth value and the zero-to-one range let the shader read DH's depth in DH's
			// own convention.
			LodDepthPass.draw(depthView(proxy), DistantHorizonsFade.joml(param.dhInverseMvmProjectionMatrix), mcViewProjection, proxy.getDepthDirection().farDepth, proxy.getDepthRange() == EDhApiDepthRange.ZERO_TO_POS_ONE);
		}
	}
}
