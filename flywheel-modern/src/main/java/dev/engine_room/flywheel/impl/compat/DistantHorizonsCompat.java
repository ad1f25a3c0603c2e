package dev.engine_room.flywheel.impl.compat;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.FrameBufferCache;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.backend.opengl.GlTextureView;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingEngine;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode;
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
import com.seibel.distanthorizons.common.render.blaze.postProcessing.BlazeVanillaFadeRenderer;

import dev.engine_room.flywheel.api.lod.LodSurface;
import dev.engine_room.flywheel.backend.compile.ShaderWarmup;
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

import org.jspecify.annotations.Nullable;

/**
 * Supplies a grid of the tallest opaque block over every (x, z) plus the LoD
 * view distance, both read from the DH API. The DH calls live in a nested
 * class, so loading this one never touches the optional mod.
 */
public final class DistantHorizonsCompat {
    /** the mod is loaded. */
    public static final boolean ACTIVE = CompatMod.DISTANT_HORIZONS.isLoaded;

    private DistantHorizonsCompat() {}

    /** Bind to DH's render events. No-op when the mod isn't loaded. */
    public static void init() {
        if (ACTIVE) {
            ShaderWarmup.registerNativeResources(LodCompat::warmGpuResources);
            Internals.bind();
        }
    }

    /** DH's LoD render distance in blocks, 0 when off. */
    public static int distance() {
        return ACTIVE ? Internals.distance() : 0;
    }

    /** Closes GPU resources whose DH-owned source texture is about to disappear. */
    static void destroyGpuResources() {
        if (ACTIVE) {
            Internals.destroyGpuResources();
        }
    }

    /** Closes DH's cached fade mask view before DH deletes the wrapped texture. */
    static void releaseFadeMaskView(GpuTexture texture) {
        if (ACTIVE) {
            Internals.releaseFadeMaskView(texture);
        }
    }

    /**
     * The {@code size}² column surface at {@code (minX, minZ)}: each column's
     * tallest block Y that the heightmap type counts as opaque, in the level's
     * LoD data. Without data when DH has no loaded level for it; a column DH
     * holds no opaque data for is {@link Integer#MIN_VALUE}. The future
     * completes off-thread.
     */
    public static CompletableFuture<LodSurface> surface(ClientLevel level, Heightmap.Types type, int minX, int minZ, int size) {
        return ACTIVE ? Internals.surface(level, type.isOpaque(), minX, minZ, size)
                : CompletableFuture.completedFuture(new LodSurface(minX, minZ, size, null));
    }

    /** The DH calls, present only when the mod is. */
    private static final class Internals {
        /** One DH terrain section: columns are read a section's worth at a time. */
        private static final int SECTION = 64;

        /** Runs column reads on two daemon threads. */
        private static final ExecutorService READS = Executors.newFixedThreadPool(2, Thread.ofPlatform().daemon().name("CrankShaft LoD read ", 0).factory());

        /** The render parameters of the last uncanceled pre-apply event, consumed after DH renders. */
        private static @Nullable DhApiRenderParam applied;
        /** The DH-owned OpenGL depth buffer wrapped as renderpearl's texture. */
        private static @Nullable GlTextureView glDepth;

        static void destroyGpuResources() {
            if (glDepth != null) {
                glDepth.close();
                glDepth = null;
            }
        }

        static void releaseFadeMaskView(GpuTexture texture) {
            // Only the Blaze engine has the fade renderer's cached depth view; under other engines
            // there is nothing to release.
            if (DhApi.Delayed.renderProxy.getRenderingEngine() != EDhApiRenderingEngine.BLAZE_3D) {
                return;
            }

            var wrapper = BlazeVanillaFadeRenderer.INSTANCE.mcDepthTextureWrapper;
            var view = wrapper.getTextureView();
            // Closes the view and sampler only when they wrap the texture that is going away,
            // leaving any other texture's view open.
            if (view != null && view.texture() == texture) {
                view.close();
                wrapper.getTextureSampler().close();
            }
        }

        static void bind() {
            DhApi.events.bind(DhApiBeforeApplyShaderRenderEvent.class, new DhApiBeforeApplyShaderRenderEvent() {
                @Override
                public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
                    // A canceled pre-apply event clears the stored parameters, so the following
                    // after-render event draws nothing.
                    applied = event.isEventCanceled() ? null : event.value;
                }
            });

            DhApi.events.bind(DhApiAfterRenderEvent.class, new DhApiAfterRenderEvent() {
                @Override
                public void afterRender(DhApiEventParam<Void> event) {
                    // The parameters are taken and cleared together, so one pre-apply event drives
                    // at most one depth redraw.
                    var params = applied;
                    applied = null;
                    // No depth redraw while a shader pack is in use.
                    if (params != null && !ShadersModHelper.isShaderPackInUse()) {
                        write(params);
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
            boolean rendering = graphics.renderingEnabled().getValue()
                && graphics.renderingMode().getValue() == EDhApiRendererMode.DEFAULT;
            // Chunks times 16 gives blocks: 32 chunks is 512 blocks. Any mode other than DEFAULT
            // counts as off and returns 0.
            return rendering
                ? graphics.chunkRenderDistance().getValue() * 16
                : 0;
        }

        static CompletableFuture<LodSurface> surface(ClientLevel level, Predicate<BlockState> opaque, int minX, int minZ, int size) {
            var levelProxy = DhApi.Delayed.worldProxy;
            var repo = DhApi.Delayed.terrainRepo;
            // All three conditions must hold before a wrapper lookup; a missing proxy, a missing
            // repo or an unloaded world each yield a surface with no column data.
            var wrapper = levelProxy != null && repo != null && levelProxy.worldLoaded()
                ? levelWrapper(levelProxy, level)
                : null;
            if (wrapper == null) {
                // No DH level for this one: a surface without column data.
                return CompletableFuture.completedFuture(new LodSurface(minX, minZ, size, null));
            }
            // Column reads run on the two-thread pool, so the caller's thread never blocks on DH's
            // repository.
            return CompletableFuture.supplyAsync(() -> new LodSurface(minX, minZ, size, tops(repo, wrapper, opaque, minX, minZ, size)), READS);
        }

        private static @Nullable IDhApiLevelWrapper levelWrapper(IDhApiWorldProxy levelProxy, ClientLevel level) {
            var dimensionId = level.dimension().identifier().toString();
            IDhApiLevelWrapper byName = null;
            for (var wrapper : levelProxy.getAllLoadedLevelWrappers()) {
                if (wrapper.getWrappedMcObject() == level) {
                    return wrapper;
                }
                // Keeps the first wrapper whose dimension name matches, but an exact object match
                // found later in the loop still wins.
                if (byName == null && wrapper.getDimensionName().equals(dimensionId)) {
                    byName = wrapper;
                }
            }
            // No wrapper of this exact level: fall back to the first with the same dimension name.
            return byName;
        }

        /** One column read per (x, z), going through DH one section at a time. */
        private static int[] tops(IDhApiTerrainDataRepo repo, IDhApiLevelWrapper wrapper, Predicate<BlockState> opaque, int minX, int minZ, int size) {
            // Indexed as (z - minZ) * size + (x - minX); the size*size product is not
            // range-checked, so very large sizes overflow int.
            var tops = new int[size * size];
            // Columns that are never written, through a failed read or no opaque point, stay at
            // MIN_VALUE.
            Arrays.fill(tops, Integer.MIN_VALUE);
            try (var cache = repo.createSoftCache()) {
                // floorDiv keeps negative coordinates in the right section: with SECTION 64, z =
                // -1 is section -1, not 0.
                int minSectionZ = Math.floorDiv(minZ, SECTION);
                // The last covered block is minZ + size - 1; with minZ 60 and size 10 that is 69,
                // so sections 0 and 1 are both visited.
                int maxSectionZ = Math.floorDiv(minZ + size - 1, SECTION);
                int minSectionX = Math.floorDiv(minX, SECTION);
                int maxSectionX = Math.floorDiv(minX + size - 1, SECTION);
                for (int sz = minSectionZ; sz <= maxSectionZ; sz++) {
                    for (int sx = minSectionX; sx <= maxSectionX; sx++) {
                        section(repo, wrapper, cache, opaque, tops, minX, minZ, size, sx, sz);
                    }
                }
            }
            return tops;
        }

        private static void section(IDhApiTerrainDataRepo repo, IDhApiLevelWrapper wrapper, IDhApiTerrainDataCache cache, Predicate<BlockState> opaque, int[] tops, int minX, int minZ, int size, int sx, int sz) {
            // Clips the section to the requested square; for section 1 with minX 60 and size 10, x
            // runs 64 up to but not including 70.
            int fromX = Math.max(minX, sx * SECTION);
            int toX = Math.min(minX + size, (sx + 1) * SECTION);
            int fromZ = Math.max(minZ, sz * SECTION);
            int toZ = Math.min(minZ + size, (sz + 1) * SECTION);
            for (int z = fromZ; z < toZ; z++) {
                for (int x = fromX; x < toX; x++) {
                    var column = repo.getColumnDataAtBlockPos(wrapper, x, z, cache);
                    // Columns already filled in this section stay; later columns in it keep
                    // MIN_VALUE, and other sections are still read.
                    if (!column.success) {
                        // a failed read ends this section
                        return;
                    }
                    // The first opaque data point gives the column's top.
                    for (var point : column.payload) {
                        var state = (BlockState) point.blockStateWrapper.getWrappedMcObject();
                        if (state != null && opaque.test(state)) {
                            tops[(z - minZ) * size + (x - minX)] = point.topYBlockPos;
                            break;
                        }
                    }
                }
            }
        }

        /** Hands DH's own frame over for the depth redraw. */
        private static void write(DhApiRenderParam params) {
            var proxy = DhApi.Delayed.renderProxy;
            var mcViewProjection = DistantHorizonsFade.joml(params.mcProjectionMatrix)
                .mul(DistantHorizonsFade.joml(params.mcModelViewMatrix));
            LodDepthPass.draw(
                depthView(proxy),
                DistantHorizonsFade.joml(params.dhInverseMvmProjectionMatrix),
                mcViewProjection,
                proxy.getDepthDirection().farDepth,
                proxy.getDepthRange() == EDhApiDepthRange.ZERO_TO_POS_ONE
            );
        }

        /** DH's main depth target, wrapped for renderpearl to read. */
        private static GpuTextureView depthView(IDhApiRenderProxy proxy) {
            if (proxy.getRenderingEngine() == EDhApiRenderingEngine.BLAZE_3D) {
                var wrapper = (IDhApiBlazeTextureWrapper) payload(proxy.getDhDepthTextureBlazeWrapper());
                // The Blaze wrapper's object is taken as an array whose second element is the
                // texture view; that layout is what this cast relies on.
                return (GpuTextureView) ((Object[]) wrapper.getWrappedMcObject())[1];
            }

            // Throws through payload when DH cannot report the texture id.
            int glId = payload(proxy.getDhDepthTextureGlId());
            // The wrapped view is rebuilt when DH's depth texture id or the main target's size changes.
            var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            var wrapped = glDepth;
            // Width and height are compared at mip level 0 against the main target, which sets the
            // wrapped texture's size.
            if (wrapped == null || wrapped.glId() != glId
                || wrapped.getWidth(0) != main.width || wrapped.getHeight(0) != main.height) {
                if (wrapped != null) {
                    // Only the old wrapper is closed; the GL texture id inside it still belongs to
                    // DH.
                    wrapped.close();
                }
                // The field and the local are assigned together so destroyGpuResources can later
                // close this view.
                wrapped = glDepth = wrapForeign(glId, main.width, main.height);
            }
            return wrapped;
        }

        private static GlTextureView wrapForeign(int glId, int width, int height) {
            // a throwaway framebuffer cache for the wrapped texture and its view
            var framebufferCache = new FrameBufferCache();
            // The texture adopts DH's existing GL id; the empty anonymous subclass is what lets
            // these be constructed here.
            var texture = new GlTexture(4, "Distant Horizons depth", GpuFormat.D32_FLOAT, width, height, 1, 1, glId, framebufferCache) {
            };
            return new GlTextureView(texture, 0, 1, framebufferCache) {
            };
        }

        /** Unwraps a DH result, throwing when the request failed. */
        private static <T> T payload(DhApiResult<T> result) {
            // A failed result throws with DH's message and never returns a null payload.
            if (!result.success) {
                throw new IllegalStateException(result.message);
            }
            return result.payload;
        }
    }
}
