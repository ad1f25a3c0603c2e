/*
 * Draws Sodium terrain through Iris shader pipelines, with a GPU compute pass choosing which
 * sections each region draws. `capture` walks Sodium's render lists once per frame, keeps each
 * region whose geometry buffer is open, and uploads per-region input, visibility masks and age
 * clocks into storage buffers. For each terrain pass, `prepareCommands` resets the per-region draw
 * counts and dispatches the cull shader, which fills indirect commands and counts; `record` then
 * issues one indirect-count draw per run of regions sharing a geometry buffer. The translucent
 * pass (pass 2) is culled lazily at most once per frame, guarded by `translucentCommandsReady`,
 * and `endFrame` clears that flag and `captured`.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import dev.engine_room.flywheel.backend.BackendConfig;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.NativeShaderPreprocessor;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.compile.ShaderAssembly;
import dev.engine_room.flywheel.backend.engine.SodiumTerrainOitReplay;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;
import dev.engine_room.flywheel.backend.engine.terrain.GuestTerrainGate;
import dev.engine_room.flywheel.backend.engine.terrain.TerrainDispatcher;
import dev.engine_room.flywheel.backend.engine.terrain.TerrainRegionInput;
import dev.engine_room.flywheel.backend.engine.terrain.TerrainSectionRegistry;
import dev.engine_room.flywheel.iris.compile.ExperimentalOit;
import dev.engine_room.flywheel.iris.compile.ExperimentalPipelines;
import dev.engine_room.flywheel.iris.compile.OitPass;
import dev.engine_room.flywheel.iris.compile.patches.DeferredOitProfile;
import dev.engine_room.flywheel.iris.experimental.IndirectCommands;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.SharedQuadIndexBuffer;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;
import net.caffeinemc.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.ComputePipeline;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.backend.WorldPassCommands;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Vector3i;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.Shaderc;

public final class ExperimentalTerrainDispatcher implements TerrainDispatcher, SodiumTerrainOitReplay {
    /**
     * Each region owns a fixed block of indirect commands: 35840 bytes divided by 1792 commands
     * gives 20 bytes, five 4-byte ints, per command.
     */
    private static final int COMMANDS_PER_REGION = 1792;
    private static final long REGION_COMMAND_BYTES = 35840L;

    /**
     * GPU-resident section data shared with the registry, which decides when regions are marked,
     * uploaded and published.
     */
    private final ExperimentalTerrainBuffers resident = new ExperimentalTerrainBuffers();
    private final TerrainSectionRegistry registry = new TerrainSectionRegistry(resident);
    /**
     * One shared quad index buffer of 32-bit indices serves every pass; `capture` grows it to the
     * largest index count any region needs.
     */
    private final SharedQuadIndexBuffer indices = new SharedQuadIndexBuffer(SharedQuadIndexBuffer.IndexFormat.INTEGER);
    private final List<RenderRegion> regions = new ArrayList<>();
    private final ComputePipeline cull;
    private final boolean capturesTerrain;
    private boolean translucentCommandsReady;
    private boolean captured;
    private boolean hasTranslucent;
    private GpuBuffer regionBuffer;
    private GpuBuffer visibility;
    private GpuBuffer times;
    private GpuBuffer commands;
    private GpuBuffer counts;
    /**
     * Only ever cleared and sliced, never written, so it keeps the zero fill of a fresh direct
     * buffer; uploading it resets each region's draw count to zero.
     */
    private ByteBuffer countData = ByteBuffer.allocateDirect(256);
    /**
     * Read through the supplier handed to the cull resources, so replacing this map just before a
     * dispatch changes what the cull shader binds.
     */
    private Map<String, List<GpuBufferSlice>> cullBuffers = Map.of();
    /**
     * CPU staging copies of the region input, visibility masks and clocks, grown on demand and
     * reused across frames.
     */
    private ByteBuffer regionData = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder());
    private ByteBuffer masks = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder());
    private ByteBuffer clocks = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder());

    /**
     * Builds the cull compute pipeline from the bundled shader, patched against the active Iris
     * pack; it assumes a rendering pipeline is currently active.
     */
    public ExperimentalTerrainDispatcher() {
        try {
            String source = ShaderAssembly.assemble(builder -> {
            }, List.of(FlwPrograms.SOURCES.get(ResourceUtil.rl("iris/guest_terrain_cull.comp"))));
            source = NativeShaderPreprocessor.preprocessKind(
                    source,
                    "flywheel_terrain_cull",
                    Shaderc.shaderc_glsl_compute_shader,
                    Map.of());
            Map<PatchShaderType, String> sources = Map.of(PatchShaderType.COMPUTE, source);
            ShaderResourceLayout layout = VulkanShaderPatcher.discover(sources).layout();
            var parent = (IrisRenderingPipeline) Iris.getPipelineManager().getPipelineNullable();
            var programs = ((ProgramFallbackResolver) parent.resolver).programs;
            DeferredOitProfile deferred = ((dev.engine_room.flywheel.iris.experimental.PackPrograms) (Object) programs).flywheel$deferredOit();
            ExperimentalOit wavelet = ExperimentalOit.get(parent, false);
            // `&&` binds tighter than `||`, so terrain is captured when the deferred profile asks
            // for it or when wavelet OIT exists for this pipeline.
            capturesTerrain = deferred != null && deferred.capturesTerrain() || wavelet != null;
            BufferUniformHolder uniforms = new BufferUniformHolder(layout);
            ProgramResources resources = new ProgramResources(parent.getPackSamplers(), layout);
            ((dev.engine_room.flywheel.iris.experimental.ExternalStorageBindings) (Object) resources).flywheel$externalStorage(Set.of("_FlwTerrainRegions", "_FlwTerrainSections", "_FlwTerrainVisibility", "_FlwTerrainCommands", "_FlwTerrainCounts"));
            resources.setUniformBuffers(() -> cullBuffers);
            resources.finish();
            cull = Iris.getRenderBackend().createComputePipeline(
                    "flywheel_terrain_cull",
                    TransformPatcher.patchProgram("flywheel_terrain_cull", sources, resources, uniforms, null),
                    resources,
                    uniforms);
        } catch (RuntimeException failure) {
            // Frees the resources already created by the field initialisers before rethrowing,
            // since the object is never returned to anyone who could delete it.
            registry.delete();
            indices.delete();
            throw failure;
        }
    }

    /**
     * Reuses the old buffer when it is large enough, otherwise allocates a new native-order one;
     * for example a 256-byte buffer asked for 320 bytes is replaced by a 320-byte one. `clear`
     * sets position 0 and limit to capacity, so callers must set the limit or flip before
     * uploading.
     */
    private static ByteBuffer capacity(ByteBuffer old, int bytes) {
        if (old.capacity() < bytes)
            old = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        return old.clear();
    }

    /**
     * Never shrinks and does not copy contents; a replaced buffer is handed to the backend's
     * `retire` instead of being closed on the spot.
     */
    private static GpuBuffer grow(GpuBuffer old, long bytes, String name) {
        if (old != null && old.size() >= bytes)
            return old;
        GpuBuffer next = Iris.getRenderBackend().createStorageBuffer(name, bytes, null);
        if (old != null)
            Iris.getRenderBackend().retire(((UncheckedAutoCloseable) old)::close);
        return next;
    }

    public boolean drawOpaqueSolid(ChunkRenderMatrices matrices, RenderSectionManager manager, Collection<RenderRegion> renderRegions) {
        return draw(manager, false);
    }

    public boolean drawShadowTerrain(ChunkRenderMatrices matrices, RenderSectionManager manager) {
        return draw(manager, true);
    }

    /**
     * Culls and draws the two non-translucent passes (0 and 1) and always reports success, even
     * when no region was captured; translucent terrain is drawn later through the OIT entry
     * points.
     */
    private boolean draw(RenderSectionManager manager, boolean shadow) {
        capture(manager);
        if (!regions.isEmpty()) {
            submit(0, shadow);
            submit(1, shadow);
        }
        return true;
    }

    /**
     * Must run before any cull dispatch in a frame, because it resets the per-frame flags and
     * rebuilds `regions`, whose slot order fixes every buffer offset used afterwards.
     */
    private void capture(RenderSectionManager manager) {
        GuestTerrainGate.packActive = GuestTerrainGate.enabled() && Iris.isPackInUseQuick();
        captured = true;
        hasTranslucent = false;
        translucentCommandsReady = false;
        regions.clear();
        ReversibleObjectArrayIterator<ChunkRenderList> lists = manager.getRenderLists().iterator(false);
        List<long[]> nativeMasks = new ArrayList<>();
        int maxIndices = 0;
        while (lists.hasNext()) {
            ChunkRenderList list = lists.next();
            RenderRegion region = list.getRegion();
            RenderRegion.DeviceResources resources = region.getResources();
            // Regions without an open geometry buffer are skipped entirely, so they get no slot in
            // any buffer.
            if (resources == null || resources.getGeometryBuffer() == null || resources.getGeometryBuffer().isClosed())
                continue;
            if (!registry.isLive(region.getId()))
                registry.markRegion(region);
            regions.add(region);
            nativeMasks.add(list.sectionsWithGeometryMap);
            ByteIterator sections = list.sectionsWithSpritesIterator();
            if (sections != null) while (sections.hasNext()) {
                TextureAtlasSprite[] sprites = region.getAnimatedSprites(sections.nextByteAsInt());
                if (sprites == null)
                    continue;
                for (TextureAtlasSprite sprite : sprites)
                    SpriteUtil.INSTANCE.markSpriteActive(sprite);
            }
        }
        // Pending section uploads are flushed before the per-region loop below reads translucent
        // presence and index counts from the registry.
        registry.flushPendingUploads();
        if (regions.isEmpty())
            return;

        // Per-region strides: 16 bytes of region input, 32 bytes of visibility mask and 4 bytes of
        // clock.
        int count = regions.size();
        regionData = capacity(regionData, count * 16);
        masks = capacity(masks, count * 32);
        clocks = capacity(clocks, count * 4);
        long now = System.currentTimeMillis();
        int run = 0;
        for (int slot = 0; slot < count; slot++) {
            RenderRegion region = regions.get(slot);
            hasTranslucent |= registry.hasTranslucentPresent(region.getId());
            // `run` holds the slot of the first region in the current run sharing a geometry
            // buffer; buffers A, A, B give runs 0, 0, 2, matching the grouping `record` uses to
            // merge draws.
            if (slot > 0 && region.getResources().getGeometryBuffer() != regions.get(slot - 1).getResources().getGeometryBuffer())
                run = slot;
            TerrainRegionInput.write(
                    MemoryUtil.memAddress(regionData) + (long) slot * 16,
                    region.getChunkX(),
                    region.getChunkY(),
                    region.getChunkZ(),
                    region.getId(),
                    run);
            // The staging capacity assumes each region's mask fills exactly 32 bytes, that is four
            // longs.
            for (long word : nativeMasks.get(slot))
                masks.putLong(word);
            // Region age in milliseconds; `toIntExact` throws once an age exceeds the int range.
            clocks.putInt(Math.toIntExact(now - region.getCreationTime()));
            // Takes the maximum over the translucent pass and passes 0 and 1, so the shared index
            // buffer covers every pass drawn from this capture.
            maxIndices = Math.max(maxIndices, Math.max(registry.translucentMaxIndexCount(region.getId()), Math.max(registry.maxIndexCount(0, region.getId()), registry.maxIndexCount(1, region.getId()))));
        }
        indices.ensureCapacity(maxIndices);

        regionBuffer = grow(regionBuffer, count * 16L, "flywheel guest terrain regions");
        visibility = grow(visibility, count * 32L, "flywheel guest terrain native visibility");
        times = grow(times, count * 4L, "flywheel guest terrain clocks");
        commands = grow(commands, count * REGION_COMMAND_BYTES, "flywheel guest terrain commands");
        counts = grow(counts, count * 4L, "flywheel guest terrain draw counts");
        countData = capacity(countData, count * 4);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // `TerrainRegionInput.write` stores through raw addresses and leaves the position at 0, so
        // the limit is set explicitly; masks and clocks were filled with relative puts and are
        // flipped instead.
        encoder.writeToBuffer(regionBuffer.slice(0, count * 16L), regionData.limit(count * 16));
        encoder.writeToBuffer(visibility.slice(0, count * 32L), masks.flip());
        encoder.writeToBuffer(times.slice(0, count * 4L), clocks.flip());
    }

    private void submit(int terrainPass, boolean shadow) {
        // Pass 0 is opaque solid, any non-zero pass selects the second flag, and only pass 2 is
        // translucent.
        ExperimentalPipelines.Program program = ExperimentalPipelines.terrain(terrainPass != 0, terrainPass == 2, shadow);
        prepareCommands(terrainPass, shadow);
        record(program);
    }

    /**
     * Culling must finish writing commands and counts before `record` reads them, which is why
     * `submit` calls this first.
     */
    private void prepareCommands(int terrainPass, boolean shadow) {
        int count = regions.size();
        boolean translucent = terrainPass == 2;
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        var parameters = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
        // Camera integer position plus a mode word: 1 for shadow, else 2 for translucent, else 0;
        // shadow wins when both apply.
        parameters.putInt(GuestTerrainGate.cameraIntX).putInt(GuestTerrainGate.cameraIntY).putInt(GuestTerrainGate.cameraIntZ).putInt(shadow ? 1 : translucent ? 2 : 0).flip();
        GpuBufferSlice params = encoder.transientMemory().uploadGpu(parameters,
                RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment(), 128);
        // Zeroes every region's draw count before the shader appends commands.
        encoder.writeToBuffer(counts.slice(0, count * 4L), countData.position(0).limit(count * 4));
        cullBuffers = Map.of(
                "_FlwTerrainRegions", List.of(regionBuffer.slice()),
                "_FlwTerrainSections", List.of(translucent ? registry.translucentSectionDataSlice() : registry.sectionDataSlice(terrainPass)),
                "_FlwTerrainVisibility", List.of(visibility.slice()),
                "_FlwTerrainCommands", List.of(commands.slice()),
                "_FlwTerrainCounts", List.of(counts.slice()),
                "_FlwTerrainCull", List.of(params));
        // One workgroup per captured region.
        Iris.getRenderBackend().commands().dispatch(cull, new Vector3i(count, 1, 1), null);
    }

    /**
     * Binds globals, region data, section timing, the block atlas with a nearest-filtered
     * repeating sampler and the shared index buffer, then draws from the command buffers the last
     * cull filled.
     */
    private void record(ExperimentalPipelines.Program program) {
        int count = regions.size();
        try (IrisRenderPass pass = program.open()) {
            Map<String, List<GpuBufferSlice>> buffers = new HashMap<>();
            buffers.put("u_Globals", List.of(GuestTerrainGate.globals()));
            buffers.put("iris_Globals", List.of(RenderSystem.getGlobalSettingsUniform().slice()));
            buffers.put("_flw_RegionInputBuf", List.of(regionBuffer.slice()));
            buffers.put("_flw_RegionTimeBuf", List.of(times.slice()));
            Map<String, Long> texels = Map.of("u_SectionTimeInfo", ((WorldPassCommands) pass).getTexelBufferView(GuestTerrainGate.sectionTimeInfo().slice(), GpuFormat.R32_SINT));
            GpuTextureView texture = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
            program.bind(pass, buffers, texels, texture, RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST, true));
            pass.setIndexBuffer(indices.getBufferObject(), IndexType.INT);
            // Consecutive regions sharing a geometry buffer are drawn with a single indirect call.
            int first = 0;
            while (first < count) {
                GpuBuffer geometry = regions.get(first).getResources().getGeometryBuffer();
                int end = first + 1;
                while (end < count && regions.get(end).getResources().getGeometryBuffer() == geometry) {
                    end++;
                }
                pass.setVertexBuffer(0, geometry.slice());
                ((IndirectCommands) pass).flywheel$drawIndexedIndirectCount(
                        commands.slice((long) first * REGION_COMMAND_BYTES, (long) (end - first) * REGION_COMMAND_BYTES),
                        counts.slice((long) first * 4, 4),
                        (end - first) * COMMANDS_PER_REGION);
                first = end;
            }
        }
    }

    /**
     * Only captures; translucent commands are culled later, when a replay entry point first needs
     * them.
     */
    public void prepareResidentTranslucent(ChunkRenderMatrices matrices, RenderSectionManager manager) {
        capture(manager);
    }

    public void captureTranslucentArena(ChunkRenderMatrices matrices, RenderSectionManager manager) {
        capture(manager);
    }

    /**
     * Offers itself as the OIT replay only after a capture this frame that found translucent
     * sections, when the pack captures terrain and the terrain mode composites translucency.
     */
    public SodiumTerrainOitReplay translucentOitReplay() {
        return captured && hasTranslucent && capturesTerrain && BackendConfig.INSTANCE.terrainMode().compositesTranslucent() ? this : null;
    }

    /**
     * Returns false without drawing when nothing was captured this frame or the pack does not
     * capture terrain; an empty capture still counts as handled.
     */
    boolean drawCaptured() {
        if (!captured || !capturesTerrain) {
            return false;
        }
        if (!regions.isEmpty()) {
            if (!translucentCommandsReady) {
                prepareCommands(2, false);
                translucentCommandsReady = true;
            }
            record(ExperimentalPipelines.terrain(true, true, false));
        }
        return true;
    }

    /**
     * Shares the once-per-frame translucent cull with `drawCaptured`, then draws with the given
     * wavelet OIT pass.
     */
    void drawWavelet(OitPass pass) {
        if (regions.isEmpty())
            return;
        if (!translucentCommandsReady) {
            prepareCommands(2, false);
            translucentCommandsReady = true;
        }
        record(ExperimentalPipelines.terrain(true, true, false, pass));
    }

    /**
     * The depth, size and insert arguments are unused; the translucent commands are culled here
     * and the flag is set even with no regions, so later draws skip re-culling.
     */
    @Override
    public void prepareCull(GpuTextureView depth, int width, int height, boolean insert) {
        if (!regions.isEmpty())
            prepareCommands(2, false);
        translucentCommandsReady = true;
    }

    /**
     * Replay through a caller-supplied render pass is unsupported here; only `replayGuest` draws.
     */
    public void replay(RenderPass pass, OitMode mode, OitFramebuffer framebuffer, GpuTextureView lightmap, GpuTextureView noise, GpuSampler linear, GpuSampler oit, GpuSampler noiseSampler) {
        throw new UnsupportedOperationException("Experimental Iris terrain requires an Iris-owned producer pass");
    }

    /**
     * Pass 3 selects the captured deferred draw; any other value indexes `OitPass.values()`
     * directly, so a value outside that range throws.
     */
    @Override
    public void replayGuest(RenderPipeline producer, int pass, GpuTextureView lightmap, GpuSampler sampler) {
        if (pass == 3)
            drawCaptured();
        else
            drawWavelet(OitPass.values()[pass]);
    }

    public void publishRegistry() {
        registry.publish();
    }

    public void unpublishRegistry() {
        registry.unpublish();
    }

    /**
     * Forces the next frame to capture again and re-cull translucent commands before any
     * translucent draw.
     */
    @Override
    public void endFrame() {
        captured = false;
        translucentCommandsReady = false;
    }

    /**
     * Clears the shared gate flag and hands the pipeline and every allocated buffer to `retire`;
     * buffers never grown are still null and are skipped.
     */
    public void delete() {
        GuestTerrainGate.packActive = false;
        registry.delete();
        indices.delete();
        Iris.getRenderBackend().retire(cull::close);
        for (GpuBuffer buffer : new GpuBuffer[]{regionBuffer, visibility, times, commands, counts}) {
            if (buffer != null)
                Iris.getRenderBackend().retire(((UncheckedAutoCloseable) buffer)::close);
        }
    }
}
