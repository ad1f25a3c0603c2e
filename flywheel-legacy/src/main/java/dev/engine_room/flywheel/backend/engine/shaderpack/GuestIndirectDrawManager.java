/*
 * Renders instanced models for a shader-pack host pass using GPU culling and indirect multi-draws.
 * render() removes empty groups and instancers, uploads instance data through the staging buffer,
 * and runs the cull and apply compute passes with memory barriers between them. It then builds the
 * draw batches, submits "early" batches at once and defers the others to the translucent list.
 * renderOit() reuses those batches and that list from the preceding render() call: shared
 * order-independent-transparency draws and translucent terrain go through the OIT pipeline modes,
 * the remaining deferred draws are drawn directly, and a depth-only pass follows. Crumbling
 * overlays are drawn one indirect command at a time from a small stream buffer.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.compile.IndirectPrograms;
import dev.engine_room.flywheel.backend.engine.AbstractInstancer;
import dev.engine_room.flywheel.backend.engine.CrumblingTextures;
import dev.engine_room.flywheel.backend.engine.DrawManager;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.engine.LightStorage;
import dev.engine_room.flywheel.backend.engine.MaterialRenderState;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.engine.TextureBinder;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.backend.engine.indirect.DepthPyramid;
import dev.engine_room.flywheel.backend.engine.indirect.IndirectCullingGroup;
import dev.engine_room.flywheel.backend.engine.indirect.IndirectDraw;
import dev.engine_room.flywheel.backend.engine.indirect.IndirectInstancer;
import dev.engine_room.flywheel.backend.engine.indirect.InstanceTypeIds;
import dev.engine_room.flywheel.backend.engine.indirect.MatrixBuffer;
import dev.engine_room.flywheel.backend.engine.indirect.SharedIndirectStorage;
import dev.engine_room.flywheel.backend.engine.indirect.StagingBuffer;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedLight;
import dev.engine_room.flywheel.backend.engine.uniform.Uniforms;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.array.GlVertexArray;
import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBufferUsage;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;
import org.lwjgl.system.MemoryUtil;

public final class GuestIndirectDrawManager extends DrawManager<IndirectInstancer<?>> implements GuestRenderer {
    /**
     * Texture that eligible() compares against so that blob-shadow draws can be dropped when the
     * host suppresses them.
     */
    private static final ResourceLocation BLOB_SHADOW = new ResourceLocation("minecraft", "textures/misc/shadow.png");
    private final IndirectPrograms indirectPrograms;
    private final StagingBuffer staging;
    private final MeshPool meshes = new MeshPool(new GuestVertexExtras());
    private final GlVertexArray vao = GlVertexArray.create();
    private final GuestTerrainBatch terrain = new GuestTerrainBatch();
    private final SharedIndirectStorage sharedStorage = new SharedIndirectStorage();
    private final GuestIndirectBatches batches = new GuestIndirectBatches(sharedStorage);
    private final Map<InstanceType<?>, Group<?>> groups = new HashMap<>();
    private final InstancedLight light = new InstancedLight();
    private final MatrixBuffer matrices = new MatrixBuffer();
    private final DepthPyramid depth;
    private final GuestPrograms programs = new GuestPrograms();
    /**
     * The main view and the shadow pass each get their own OIT pipeline, so the frame counters
     * read by sharedOitActive() and shadowOitActive() stay separate.
     */
    private final GuestPipelines mainOit = new GuestPipelines(true);
    private final GuestPipelines shadowOit = new GuestPipelines(true);
    /**
     * Draws that render() deferred because they were not early; renderOit() uses this list to
     * decide whether shared OIT is needed and passes it to the pipeline's begin call.
     */
    private final List<GuestIndirectDraw> translucent = new ArrayList<>();
    /**
     * Scratch list, rebuilt on each renderOit() call, holding the chunks that have translucent
     * geometry.
     */
    private final List<RenderChunk> chunks = new ArrayList<>();
    /**
     * Holds the single indirect command that each crumbling draw writes and then draws from.
     */
    private final GlBuffer crumbling = new GlBuffer(GlBufferUsage.STREAM_DRAW);
    private final GuestShadowCull shadowCull = new GuestShadowCull();
    /**
     * Counts shadow passes that got past the shadow-enabled check; any nonzero value makes
     * shadowContractActive() true.
     */
    private long shadowFrames;
    private long submittedBatches;
    /**
     * Created on the first tessellated host pass and null until then; delete() frees it only if it
     * exists.
     */
    private GuestPatchIndices patches;

    public GuestIndirectDrawManager() {
        indirectPrograms = IndirectPrograms.get();
        // Paired with release() at the end of delete().
        indirectPrograms.acquire();
        staging = new StagingBuffer(indirectPrograms);
        depth = new DepthPyramid(indirectPrograms);
        // Attaches the mesh pool to the vertex array that every draw here binds.
        meshes.bind(vao);
    }

    @Override
    public boolean supportsRenderIdentity() {
        return true;
    }

    @Override
    protected <I extends Instance> IndirectInstancer<I> create(InstancerKey<I> key) {
        return new IndirectInstancer<>(key, new AbstractInstancer.Recreate<>(key, this));
    }

    @Override
    protected <I extends Instance> void initialize(InstancerKey<I> key, IndirectInstancer<?> instancer) {
        // One group per instance type, created on first use; the unchecked cast holds because the
        // group was built from this same key type.
        @SuppressWarnings("unchecked") var group = (Group<I>) groups.computeIfAbsent(key.type(), type -> new Group<>(key.type(), indirectPrograms, sharedStorage));
        group.add((IndirectInstancer<I>) instancer, key, meshes);
    }

    @Override
    public void render(LightStorage lightStorage, EnvironmentStorage embeddedEnvironment) {
        // Outside an active guest pass nothing is flushed or uploaded, so pending changes wait for
        // the next pass.
        if (!GuestRenderPass.active()) {
            return;
        }
        super.render(lightStorage, embeddedEnvironment);
        // Groups whose flush reports true are removed from the map.
        groups.values().removeIf(IndirectCullingGroup::flushInstancers);
        // Instancers that are left with zero instances are cleared and removed, so a later request
        // for the same key builds a new one.
        instancers.values().removeIf(instancer -> {
            if (instancer.instanceCount() != 0) {
                return false;
            }
            instancer.clear();
            return true;
        });
        meshes.flush();
        staging.reclaim();
        // Cleared before the early return below, so renderOit() never sees draws deferred in an
        // earlier frame.
        translucent.clear();
        if (groups.isEmpty()) {
            // With no groups, the batches are cleared so that renderOit() iterates over nothing
            // stale.
            batches.clear();
            return;
        }
        light.flush(lightStorage);
        matrices.flush(staging, embeddedEnvironment);
        // Every group prepares before any group uploads, and all uploads share the staging buffer,
        // which is flushed once after both loops.
        for (Group<?> group : groups.values()) {
            group.prepareUpload();
        }
        for (Group<?> group : groups.values()) {
            group.upload(staging);
        }
        staging.flush();
        Uniforms.bindAll();
        try (GuestRenderPass pass = new GuestRenderPass(false, false)) {
            programs.own(pass.host);
            mainOit.own(pass.host);
            shadowOit.own(pass.host);
            // A shadow pass with host shadows disabled returns after the ownership updates, so the
            // uploads stand but nothing is culled or drawn.
            if (pass.shadow && !pass.host.contracts().properties.shadowEnabled()) {
                return;
            }
            if (pass.shadow) {
                shadowFrames++;
            } else {
                // Main pass: reads the depth texture attached to the current draw framebuffer,
                // rebuilds the depth pyramid at that texture's level-0 size and binds it for
                // culling. The shadow pass skips this and uses shadowCull instead.
                var attachment = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                depth.regenerate(attachment, GL45.glGetTextureLevelParameteri(attachment, 0, GL11.GL_TEXTURE_WIDTH), GL45.glGetTextureLevelParameteri(attachment, 0, GL11.GL_TEXTURE_HEIGHT));
                depth.bindForCull();
            }
            matrices.bind();
            // Makes shader-storage writes made so far visible to the cull dispatches.
            GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
            if (pass.shadow) {
                shadowCull.prepare(pass);
            }
            for (Group<?> group : groups.values()) {
                if (pass.shadow) {
                    shadowCull.upload(group.cullProgram());
                }
                group.dispatchCull(pass.shadow);
            }
            // Cull results must be visible to the apply shaders before they read them.
            GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
            indirectPrograms.getApplyProgram().bind();
            for (Group<?> group : groups.values()) {
                group.dispatchApply();
            }
            // The command barrier is added because apply writes the indirect commands that the
            // draw calls below read.
            GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL42.GL_COMMAND_BARRIER_BIT);
            // Only tessellated hosts need patch indices; these are rebuilt from the pooled meshes
            // on every such pass.
            if (pass.host.tessellated()) {
                if (patches == null) {
                    patches = new GuestPatchIndices();
                }
                patches.prepare(meshes.pooledMeshes());
            }
            batches.prepare(pass.host, groups.values(), pass.host.tessellated() ? patches : null);
            vao.bindForDraw();
            // Each batch is either skipped, drawn now when early(), or deferred to renderOit()
            // through the translucent list.
            for (var batch : batches.batches()) {
                var draw = batch.draw();
                if (!eligible(pass, draw)) {
                    continue;
                } else if (early(pass, draw)) {
                    submit(pass, batch, null, null, false);
                } else {
                    translucent.add(draw);
                }
            }
        }
    }

    @Override
    public void renderOit(LightStorage lightStorage, EnvironmentStorage embeddedEnvironment) {
        if (!GuestRenderPass.active()) {
            return;
        }
        var minecraft = Minecraft.func_71410_x();
        Uniforms.bindAll();
        chunks.clear();
        // When captured terrain exists, translucent terrain comes from its slices and the chunk
        // scan is skipped.
        boolean pooledTerrain = NothiriumTerrain.captured();
        try (GuestRenderPass pass = new GuestRenderPass(true, false)) {
            if (pass.shadow && !pass.host.contracts().properties.shadowEnabled()) {
                return;
            }
            // The scan runs in the main pass, and in the shadow pass only if the host settings ask
            // for translucent shadows.
            if (!pooledTerrain && (!pass.shadow || pass.host.settings().shadowTranslucent())) {
                for (var chunk : minecraft.field_71438_f.field_174996_N.field_178009_a) {
                    if (chunk.func_178565_b(BlockRenderLayer.TRANSLUCENT.ordinal()).field_177364_c > 0) {
                        chunks.add(chunk);
                    }
                }
            }
            boolean hasTerrain = pooledTerrain ? !NothiriumTerrain.slices().isEmpty() : !chunks.isEmpty();
            // Nothing to do when there is no terrain and no deferred draw.
            if (!hasTerrain && translucent.isEmpty()) {
                return;
            }
            var oit = pass.shadow ? shadowOit : mainOit;
            // Because of short-circuit evaluation, begin() is called only when terrain or a
            // shared-OIT deferred draw exists; if begin() returns false, everything falls to the
            // direct path.
            boolean shared = (hasTerrain || translucent.stream().anyMatch(draw -> GuestInstancedDrawManager.sharedOitMaterial(pass, draw)))
                    && oit.begin(pass, programs, translucent, hasTerrain);
            if (shared) {
                if (hasTerrain) {
                    // The DEPTH_RANGE terrain program decides tessellation, so the terrain
                    // geometry is prepared once, in one form, for every mode.
                    boolean tessellated = oit.terrain(pass, OitPass.DEPTH_RANGE).tessellated;
                    if (pooledTerrain) {
                        terrain.prepareNative(NothiriumTerrain.slices(), false, tessellated);
                    } else {
                        terrain.prepare(chunks, BlockRenderLayer.TRANSLUCENT, tessellated);
                    }
                }
                try {
                    // Runs every OIT mode in enum order, skipping COEFFICIENTS when the contract
                    // has no ranks; each mode draws the terrain first and then the deferred
                    // shared-material batches.
                    for (var mode : OitPass.values()) {
                        if (mode == OitPass.COEFFICIENTS && oit.contract().ranks().length == 0) {
                            continue;
                        }
                        oit.prepare(mode);
                        if (hasTerrain) {
                            var program = oit.terrain(pass, mode);
                            program.bind(pass, 0);
                            oit.bind(program.program);
                            terrain.draw(program);
                        }
                        vao.bindForDraw();
                        for (var batch : batches.batches()) {
                            if (eligible(pass, batch.draw()) && !early(pass, batch.draw()) && GuestInstancedDrawManager.sharedOitMaterial(pass, batch.draw())) {
                                submit(pass, batch, mode, oit, false);
                            }
                        }
                    }
                    oit.composite();
                } finally {
                    oit.finish();
                }
                pass.rebind();
            } else {
                // Direct path: in a main pass with deferred replay, depth writes are switched on
                // before the terrain is drawn natively.
                if (!pass.shadow && pass.host.deferredReplay()) {
                    GlStateManager.func_179132_a(true);
                }
                if (hasTerrain) {
                    terrain.drawNative(pass, chunks, BlockRenderLayer.TRANSLUCENT);
                }
            }
            // Draws the deferred batches that shared OIT did not take; when shared is false, that
            // is every eligible deferred batch.
            vao.bindForDraw();
            for (var batch : batches.batches()) {
                var draw = batch.draw();
                if (eligible(pass, draw) && !early(pass, draw) && (!shared || !GuestInstancedDrawManager.sharedOitMaterial(pass, draw))) {
                    submit(pass, batch, null, null, false);
                }
            }
            // Shadow passes and deferred-replay hosts get no depth-only pass.
            if (pass.shadow || pass.host.deferredReplay()) {
                return;
            }
            // The depth-only pass redraws deferred batches whose material does not write depth,
            // with colour masked and depth writes on. For example, an unrouted ADDITIVE draw is
            // left out when the host has emissive light, and GLINT materials are always left out.
            for (var batch : batches.batches()) {
                var draw = batch.draw();
                var material = draw.material();
                boolean emissive = !TaggedEnvironment.isRoutedKind(draw.kind(pass.host)) && (material.transparency() == Transparency.ADDITIVE || material.transparency() == Transparency.LIGHTNING);
                if (eligible(pass, draw) && !early(pass, draw) && (!shared || !GuestInstancedDrawManager.sharedOitMaterial(pass, draw)) && !material.writeMask().depth()
                        && material.transparency() != Transparency.GLINT
                        && (!emissive || !pass.host.emissiveLight())) {
                    submit(pass, batch, null, null, true);
                }
            }
        }
    }

    /**
     * A draw is dropped if it uses the blob-shadow texture while the host suppresses blob shadows;
     * in a shadow pass it must also cast shadows.
     */
    private static boolean eligible(GuestRenderPass pass, GuestDraw draw) {
        return (!pass.host.suppressBlobShadows || !draw.material().texture().equals(BLOB_SHADOW))
                && (!pass.shadow || draw.castsShadow(pass.host));
    }

    /**
     * Routed kinds are never early. Otherwise OPAQUE is early, and so is a main-pass TRANSLUCENT
     * ENTITY draw when the contract has GBUFFERS_ENTITIES; the same draw in a shadow pass is
     * deferred.
     */
    private static boolean early(GuestRenderPass pass, GuestDraw draw) {
        int kind = draw.kind(pass.host);
        if (TaggedEnvironment.isRoutedKind(kind)) {
            return false;
        }
        return draw.material().transparency() == Transparency.OPAQUE || (!pass.shadow && kind == TaggedEnvironment.ENTITY && draw.material().transparency() == Transparency.TRANSLUCENT && pass.host.contracts().has(ContractProgram.GBUFFERS_ENTITIES));
    }

    private void submit(GuestRenderPass pass, GuestIndirectBatches.Batch batch, OitPass mode, GuestPipelines oit, boolean depthOnly) {
        var draw = batch.draw();
        // OIT draws keep the pass's phase, as the instanced manager's do: a phase change binds a host
        // program, and OptiFine then sets its draw buffers on the bound OIT framebuffer.
        if (oit == null) pass.activate(GuestInstancedDrawManager.phase(pass, draw));
        // A null mode selects the ordinary program; otherwise the program is chosen for that OIT
        // mode and contract.
        var program = mode == null ? programs.get(pass, draw, false) : programs.get(pass, draw, mode, oit.contract());
        GuestInstancedDrawManager.requireInputs(program, draw);
        pass.host.prepareMaterial();
        MaterialRenderState.setupOit(program.material(draw));
        // Depth writes first follow the material, but for OIT they are then forced off, and for
        // depth-only they are forced on with colour masked.
        GlStateManager.func_179132_a(program.material(draw).writeMask().depth());
        program.bindDraw(pass, draw, light, 0);
        if (oit != null) {
            GlStateManager.func_179132_a(false);
            oit.bind(program.program);
        }
        if (depthOnly) {
            GlStateManager.func_179135_a(false, false, false, false);
            GlStateManager.func_179132_a(true);
        }
        batches.bind(program.tessellated);
        // Tessellated programs index through the patch buffer; all others use the mesh pool's
        // index buffer.
        vao.setElementBuffer(program.tessellated ? patches.buffer() : meshes.indexBuffer());
        vao.bindForDraw();
        matrices.bind();
        // A single multi-draw covers the batch's command range, with each command
        // IndirectDraw.BYTES apart; each call adds one to submittedBatches.
        GlCompat.safeMultiDrawElementsIndirect(program.program, program.primitive(), GL11.GL_UNSIGNED_INT, batch.start(), batch.end(), IndirectDraw.BYTES);
        submittedBatches++;
    }

    @Override
    public void renderCrumbling(List<Engine.CrumblingBlock> crumblingBlocks) {
        if (!GuestRenderPass.active()) {
            return;
        }

        // Crumbling blocks are grouped and then sorted by break stage; nothing is drawn if none
        // map to an instancer.
        var byGroup = doCrumblingSort(crumblingBlocks, IndirectInstancer::fromState);
        if (byGroup.isEmpty()) {
            return;
        }

        Uniforms.bindAll();
        // Scratch space for one indirect command, freed in the finally block.
        var command = MemoryBlock.malloc(IndirectDraw.BYTES);
        try (GuestRenderPass pass = new GuestRenderPass(false, true)) {
            vao.bindForDraw();
            matrices.bind();
            for (var entry : byGroup.entrySet()) {
                var group = groups.get(entry.getKey().instanceType());
                for (var stage : entry.getValue().int2ObjectEntrySet()) {
                    for (var pair : stage.getValue()) {
                        var instancer = pair.getFirst();
                        var handle = pair.getSecond();
                        // Every draw of the instancer is drawn separately, bound to the texture of
                        // the block's break stage.
                        for (IndirectDraw baseDraw : instancer.draws()) {
                            GuestIndirectDraw draw = (GuestIndirectDraw) baseDraw;
                            var program = programs.get(pass, draw, true);
                            pass.host.prepareMaterial();
                            MaterialRenderState.setupOit(program.material(draw));
                            program.bindDraw(pass, draw, light, 0);
                            GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
                            TextureBinder.bind(CrumblingTextures.BREAKING_LOCATIONS[stage.getIntKey()]);
                            // Writes a command for just this block's instance index; for
                            // tessellated programs, the count field at offset 0 and the
                            // first-index field at offset 8 are then replaced with patch values.
                            draw.writeWithOverrides(command.ptr(), handle.index, program.material(draw));
                            if (program.tessellated) {
                                MemoryUtil.memPutInt(command.ptr(), GuestPatchIndices.count(draw.mesh()));
                                MemoryUtil.memPutInt(command.ptr() + 8L, patches.first(draw.mesh()));
                            }
                            crumbling.upload(command);
                            batches.bind(program.tessellated);
                            vao.setElementBuffer(program.tessellated ? patches.buffer() : meshes.indexBuffer());
                            vao.bindForDraw();
                            // The uploaded command is bound both as the indirect buffer and at
                            // storage binding 4, and _flw_baseDraw is set to 0 so that the shader
                            // reads this single command.
                            GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, crumbling.handle());
                            program.program.setUInt("_flw_baseDraw", 0);
                            GL30.glBindBufferRange(GL43.GL_SHADER_STORAGE_BUFFER, 4, crumbling.handle(), 0L, IndirectDraw.BYTES);
                            GL40.glDrawElementsIndirect(program.primitive(), GL11.GL_UNSIGNED_INT, 0L);
                        }
                    }
                }
            }
        } finally {
            command.free();
        }
    }

    @Override
    public boolean sharedOitActive() {
        // Requires at least one rendered frame and both bits 0 and 2 set in completedPasses: 0b111
        // passes, while 0b011 fails.
        return mainOit.framesRendered > 0L && (mainOit.completedPasses & 0b101) == 0b101;
    }

    @Override
    public boolean authoredContractActive() {
        return programs.authoredContractActive();
    }

    @Override
    public boolean shadowContractActive() {
        return shadowFrames > 0L;
    }

    @Override
    public boolean shadowOitActive() {
        return shadowOit.framesRendered > 0L;
    }

    public long submittedBatches() {
        return submittedBatches;
    }

    public long submittedTerrainBatches() {
        return terrain.submittedBatches();
    }

    public long uploadedTerrainBytes() {
        return terrain.uploadedBytes();
    }

    public void renderNativeTerrain(BlockRenderLayer layer, List<RenderChunk> sourceChunks) {
        // The switch covers all four layers and maps each one to its terrain phase.
        var phase = switch (layer) {
            case SOLID -> GuestPhase.TERRAIN_SOLID;
            case CUTOUT -> GuestPhase.TERRAIN_CUTOUT;
            case CUTOUT_MIPPED -> GuestPhase.TERRAIN_CUTOUT_MIPPED;
            case TRANSLUCENT -> GuestPhase.TERRAIN_TRANSLUCENT;
        };
        // Resources close in reverse order: the pass closes first, then the saved GL state is
        // restored.
        try (var ignored = GlStateTracker.getRestoreState(); var pass = new GuestRenderPass(phase)) {
            terrain.drawNative(pass, sourceChunks, layer);
        }
    }

    @Override
    public void delete() {
        // Instancers and groups are deleted before the shared storage they use; the programs are
        // released last.
        instancers.values().forEach(IndirectInstancer::delete);
        super.delete();
        groups.values().forEach(IndirectCullingGroup::delete);
        groups.clear();
        batches.delete();
        sharedStorage.delete();
        if (patches != null) {
            patches.delete();
        }
        staging.delete();
        meshes.delete();
        vao.delete();
        terrain.delete();
        light.delete();
        matrices.delete();
        depth.delete();
        crumbling.delete();
        programs.delete();
        mainOit.delete();
        shadowOit.delete();
        indirectPrograms.release();
    }

    @Override
    public MeshPool meshPool() {
        return meshes;
    }

    @Override
    public void triggerFallback() {
        // Turns off the indirect backend and then calls func_72712_a on the world renderer.
        GuestBackends.disableIndirect();
        Minecraft.func_71410_x().field_71438_f.func_72712_a();
    }

    /**
     * Culling group that assigns its instance type an id at creation and builds guest draws
     * instead of stock batches.
     */
    private static final class Group<I extends Instance> extends IndirectCullingGroup<I> {
        Group(InstanceType<I> instanceType, IndirectPrograms programs, SharedIndirectStorage storage) {
            super(instanceType, programs, storage);
            InstanceTypeIds.id(instanceType);
        }

        @Override
        protected boolean usesStockBatches() {
            return false;
        }

        @Override
        protected IndirectDraw createDraw(IndirectInstancer<I> instancer, InstancerKey<I> key, Model.ConfiguredMesh mesh, MeshPool.PooledMesh meshDraw, int indexOfMeshInModel) {
            return new GuestIndirectDraw(instancer, key, mesh, meshDraw, indexOfMeshInModel);
        }
    }
}
