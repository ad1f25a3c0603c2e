/*
 * Renders Flywheel instanced draws through the active shader pack's programs, alongside the
 * translucent layer of terrain chunks. Each frame, render must run before renderOit: render prunes
 * dead instancers and draws, uploads meshes and light, draws the opaque draws and sets aside the
 * rest in the translucent list. renderOit then feeds those draws and the visible translucent
 * terrain through the shared OIT pipelines and draws whatever those pipelines did not take. Every
 * draw goes through bindDraw, which shares one vertex array, the mesh pool's index buffer and
 * patch indices that are built lazily once per frame. renderCrumbling reuses the same binding path
 * with a per-stage breaking texture, and the status queries read counters kept by the pipelines
 * and the shadow pass.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.engine.AbstractInstancer;
import dev.engine_room.flywheel.backend.engine.CrumblingTextures;
import dev.engine_room.flywheel.backend.engine.DrawManager;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.IndexPool;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.engine.LightStorage;
import dev.engine_room.flywheel.backend.engine.MaterialRenderState;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedInstancer;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedLight;
import dev.engine_room.flywheel.backend.engine.uniform.Uniforms;
import dev.engine_room.flywheel.backend.gl.TextureBuffer;
import dev.engine_room.flywheel.backend.gl.array.GlVertexArray;
import dev.engine_room.flywheel.lib.model.QuadIndexSequence;

import java.util.List;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL40;

/**
 * Instanced draw manager that renders Flywheel instances through the active shader pack's
 * programs, including the shared OIT pipelines, translucent terrain and the shadow pass.
 */
public final class GuestInstancedDrawManager extends DrawManager<InstancedInstancer<?>> implements GuestRenderer {
    /**
     * Compared with each draw's material texture so that render can skip these draws when the host
     * suppresses blob shadows.
     */
    private static final ResourceLocation BLOB_SHADOW = new ResourceLocation("minecraft", "textures/misc/shadow.png");

    /**
     * Holds one draw per mesh of each instancer's model; entries are added in initialize and
     * removed in render once they report deleted.
     */
    private final List<GuestInstancedDraw> draws = new java.util.ArrayList<>();
    /** Draws deferred from {@link #render} to the translucent phase. Reused each frame. */
    private final List<GuestInstancedDraw> translucent = new java.util.ArrayList<>();
    /** Visible {@code TRANSLUCENT} chunks for the current OIT pass. Reused per pass. */
    private final List<net.minecraft.client.renderer.chunk.RenderChunk> chunks = new java.util.ArrayList<>();
    /** Pooled model meshes for all instanced draws. */
    private final MeshPool meshes = new MeshPool(new GuestVertexExtras());
    /** Vertex array bound to the mesh pool; {@code chunkVao} serves terrain chunks. */
    private final GlVertexArray vao = GlVertexArray.create();
    private final GlVertexArray chunkVao = GlVertexArray.create();
    /**
     * Passed to every draw.render call in all three drawing paths.
     */
    private final TextureBuffer instances = new TextureBuffer();
    private final InstancedLight light = new InstancedLight();
    private final GuestPrograms programs = new GuestPrograms();
    /**
     * Main-view OIT pipelines; renderOit picks this one or shadowPipelines by pass.shadow, and
     * their counters drive sharedOitActive and shadowOitActive.
     */
    private final GuestPipelines guestPipelines = new GuestPipelines();
    private final GuestPipelines shadowPipelines = new GuestPipelines();
    /**
     * Created on first use by nativeTerrain(), so it stays null until terrain is captured
     * natively; delete checks for null.
     */
    private GuestTerrainBatch nativeTerrain;
    /**
     * Quad index buffer bound to chunkVao; drawChunk grows it to cover the highest quad it draws.
     */
    private final IndexPool terrainIndices = new IndexPool();
    /**
     * Created lazily by the first tessellated bindDraw, so it may be null; delete checks for null
     * before freeing it.
     */
    private GuestPatchIndices patches;
    /**
     * Cleared at the start of each render so the first tessellated bindDraw of the frame rebuilds
     * patch indices from the current pooled meshes.
     */
    private boolean patchIndicesPrepared;
    /** Number of frames that rendered a shadow pass. */
    private long shadowFrames;

    public GuestInstancedDrawManager() {
        // If either bind fails, every GL object created by the field initializers is freed before
        // the failure is rethrown, so a failed construction leaves no buffers behind.
        try { meshes.bind(vao); terrainIndices.bind(chunkVao); }
        catch (RuntimeException | Error error) {
            meshes.delete(); terrainIndices.delete(); vao.delete(); chunkVao.delete();
            instances.delete(); light.delete(); guestPipelines.delete(); shadowPipelines.delete();
            throw error;
        }
    }

    /** Applies the material's OIT state and its depth write mask. */
    private static void bindMaterial(Material material) {
        MaterialRenderState.setupOit(material);
        net.minecraft.client.renderer.GlStateManager.func_179132_a(material.writeMask().depth());
    }

    /**
     * Whether a draw joins the shared OIT pipelines: translucent or order-independent materials
     * whose kind isn't routed to a dedicated phase.
     */
    static boolean sharedOitMaterial(GuestRenderPass pass, GuestDraw draw) {
        int kind = draw.kind(pass.host);
        if (TaggedEnvironment.isRoutedKind(kind)) {
            return false;
        }
        Transparency layer = draw.material().transparency();
        // ADDITIVE, LIGHTNING, GLINT, CRUMBLING and OPAQUE materials stay out of the shared
        // pipelines and are drawn later by submitNativeTranslucent.
        return layer == Transparency.TRANSLUCENT || layer == Transparency.ORDER_INDEPENDENT;
    }

    /** Fails when the program needs sprite centers that the mesh cannot provide. */
    static void requireInputs(GuestPrograms.Program program, GuestDraw draw) {
        // Called first in bindDraw, so the exception is thrown before any material or program
        // state is changed for the draw.
        if (program.needsMidUv && !draw.mesh().hasMidUv()) {
            throw new IllegalStateException("Shader pack requires sprite centers from a non-quad mesh; implement MidUvMesh");
        }
    }

    /** The gbuffers phase a draw renders in. */
    static GuestPhase phase(GuestRenderPass pass, GuestDraw draw) {
        int kind = draw.kind(pass.host);
        // Kinds 6, 7 and 8 are resolved before the material is read, so their phase is the same
        // for every transparency.
        if (kind == 6) {
            return GuestPhase.SPIDER_EYES;
        }
        if (kind == 7) {
            return GuestPhase.ENTITIES_TRANSLUCENT;
        }
        if (kind == 8) {
            return GuestPhase.ENTITIES;
        }
        Transparency layer = draw.material().transparency();
        // Opaque entity and terrain kinds keep their own phases; translucent entities use
        // gbuffers_entities when the pack provides it.
        if (layer == Transparency.OPAQUE) {
            if (kind == TaggedEnvironment.ENTITY) return GuestPhase.ENTITIES;
            if (kind == 5) return GuestPhase.TERRAIN_SOLID;
        }
        if (layer == Transparency.TRANSLUCENT && kind == TaggedEnvironment.ENTITY) {
            return pass.host.contracts().has(ContractProgram.GBUFFERS_ENTITIES)
                ? GuestPhase.ENTITIES : GuestPhase.ENTITIES_TRANSLUCENT;
        }
        // Every remaining case maps by transparency alone; for example, an ADDITIVE draw of any
        // kind other than 6, 7 or 8 goes to BEACON_BEAM.
        return switch (layer) {
            case OPAQUE -> GuestPhase.BLOCK_ENTITIES;
            case ADDITIVE -> GuestPhase.BEACON_BEAM;
            case LIGHTNING -> GuestPhase.LIGHTNING;
            case GLINT -> GuestPhase.ARMOR_GLINT;
            case CRUMBLING -> GuestPhase.DESTROY;
            case TRANSLUCENT, ORDER_INDEPENDENT -> GuestPhase.TERRAIN_TRANSLUCENT;
        };
    }

    /**
     * Draws count quads starting at quad first from the chunk's translucent layer, using the
     * host's terrain slice for the buffer and offset; renderOit and submitNativeTranslucent pass
     * first 0 and the layer's count divided by four.
     */
    static void drawChunk(net.minecraft.client.renderer.chunk.RenderChunk chunk, int first, int count, GlVertexArray chunkVao, IndexPool terrainIndices, boolean tessellated) {
        var minecraft = net.minecraft.client.Minecraft.func_71410_x();
        chunkVao.bindForDraw();
        net.minecraft.client.renderer.GlStateManager.func_179138_g(net.minecraft.client.renderer.OpenGlHelper.field_77478_a);
        minecraft.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
        minecraft.field_71460_t.func_180436_i();
        net.minecraft.client.renderer.GlStateManager.func_179089_o();

        var vbo = chunk.func_178565_b(net.minecraft.util.BlockRenderLayer.TRANSLUCENT.ordinal());
        int stride = vbo.field_177363_b.func_177338_f();
        // Only two vertex layouts are handled; any other stride throws before a vertex pointer is
        // set.
        if (stride != 28 && stride != 56) {
            throw new IllegalStateException("Unsupported shader-host chunk stride " + stride);
        }
        var host = dev.engine_room.flywheel.backend.engine.shaderpack.GuestHost.current();
        var slice = host.terrainSlice(vbo);
        GlStateManager.func_179094_E();
        // Region slices place the chunk by translating by TerrainBuffer.originCoordinate of each
        // origin coordinate minus the matching container field; otherwise the container's
        // func_178003_a and the chunk's func_178572_f are called instead.
        if (slice.region()) {
            var origin = chunk.func_178568_j();
            var container = minecraft.field_71438_f.field_174996_N;
            GlStateManager.func_179109_b((float) (TerrainBuffer.originCoordinate(origin.func_177958_n(), true) - container.field_178008_c),
                    (float) (TerrainBuffer.originCoordinate(origin.func_177956_o(), true) - container.field_178005_d),
                    (float) (TerrainBuffer.originCoordinate(origin.func_177952_p(), true) - container.field_178006_e));
        } else {
            minecraft.field_71438_f.field_174996_N.func_178003_a(chunk);
            chunk.func_178572_f();
        }

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, slice.buffer());
        long offset = slice.offset();
        // The shared 28-byte prefix is 3 floats of position at 0 (12 bytes), 4 unsigned bytes of
        // color at 12 (ends at 16), 2 floats of texture coordinates at 16 (ends at 24) and 2
        // shorts of second texture coordinates at 24 (ends at 28).
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glVertexPointer(3, GL11.GL_FLOAT, stride, offset);
        GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
        GL11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, stride, offset + 12);
        net.minecraft.client.renderer.OpenGlHelper.func_77472_b(net.minecraft.client.renderer.OpenGlHelper.field_77478_a);
        GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL11.glTexCoordPointer(2, GL11.GL_FLOAT, stride, offset + 16);
        net.minecraft.client.renderer.OpenGlHelper.func_77472_b(net.minecraft.client.renderer.OpenGlHelper.field_77476_b);
        GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL11.glTexCoordPointer(2, GL11.GL_SHORT, stride, offset + 24);
        net.minecraft.client.renderer.OpenGlHelper.func_77472_b(net.minecraft.client.renderer.OpenGlHelper.field_77478_a);

        // The 56-byte layout adds byte normals at 28 and generic attributes 11 to 14; in both
        // branches the last attribute ends at byte 56, as with the 4 bytes at 52 in the second
        // branch.
        if (stride == 56) {
            GL11.glEnableClientState(GL11.GL_NORMAL_ARRAY);
            GL11.glNormalPointer(GL11.GL_BYTE, stride, offset + 28);
            // With this layout, attribute 11 reads 3 shorts at 48, 12 reads 2 floats at 32, and 13
            // reads 4 shorts at 40, so attribute 14 is turned off.
            if (host.optifineLayout()) {
                attribute(11, 3, GL11.GL_SHORT, false, stride, offset + 48);
                attribute(12, 2, GL11.GL_FLOAT, false, stride, offset + 32);
                attribute(13, 4, GL11.GL_SHORT, false, stride, offset + 40);
                GL20.glDisableVertexAttribArray(14);
            } else {
                attribute(11, 4, GL11.GL_SHORT, false, stride, offset + 32);
                attribute(12, 2, GL11.GL_FLOAT, false, stride, offset + 40);
                attribute(13, 4, GL11.GL_BYTE, true, stride, offset + 48);
                attribute(14, 4, GL11.GL_BYTE, false, stride, offset + 52);
            }
        } else {
            // Client and attribute arrays stay enabled across calls, so a 28-byte chunk drawn
            // after a 56-byte one must turn off the normal array and locations 11 to 14 or they
            // would read past its data.
            GL11.glDisableClientState(GL11.GL_NORMAL_ARRAY);
            for (int location = 11; location <= 14; location++) GL20.glDisableVertexAttribArray(location);
        }

        if (tessellated) {
            // Tessellated programs take each quad as one 4-vertex patch, so quads first to first +
            // count map to vertices first * 4 through (first + count) * 4.
            GL11.glDrawArrays(GL40.GL_PATCHES, first * 4, count * 4);
        } else {
            // Each quad needs 6 indices; for first 10 and count 5 the buffer is grown to 90
            // indices and 30 indices are drawn from byte offset 10 * 6 * 4 = 240.
            terrainIndices.updateCount(QuadIndexSequence.INSTANCE, (first + count) * 6);
            terrainIndices.flush();
            GL11.glDrawElements(GL11.GL_TRIANGLES, count * 6, GL11.GL_UNSIGNED_INT, (long) first * 6 * Integer.BYTES);
        }
        GlStateManager.func_179121_F();
    }

    private static void attribute(int location, int size, int type, boolean normalized, int stride, long offset) {
        GL20.glEnableVertexAttribArray(location);
        GL20.glVertexAttribPointer(location, size, type, normalized, stride, offset);
    }

    @Override
    public boolean supportsRenderIdentity() {
        return true;
    }

    @Override
    protected <I extends Instance> InstancedInstancer<I> create(InstancerKey<I> key) {
        // The Recreate handle refers back to this manager.
        return new InstancedInstancer<>(key, new AbstractInstancer.Recreate<>(key, this));
    }

    @Override
    protected <I extends Instance> void initialize(InstancerKey<I> key, InstancedInstancer<?> instancer) {
        // The instancer is initialized before its draws are attached; each model mesh gets its own
        // pooled mesh and a draw that records the mesh index i.
        instancer.init();

        java.util.List<Model.ConfiguredMesh> modelMeshes = key.model().meshes();
        for (int i = 0; i < modelMeshes.size(); i++) {
            Model.ConfiguredMesh part = modelMeshes.get(i);
            var draw = new GuestInstancedDraw(instancer, this.meshes.alloc(part.mesh()), new GroupKey<>(key.type(), key.environment()), part.material(), key.bias(), i, part.mesh(), key.model());
            draws.add(draw);
            instancer.addDrawCall(draw);
        }
    }

    // ---- Render ----

    @Override
    public void render(LightStorage lightStorage, EnvironmentStorage environmentStorage) {
        // Without an active shader pack pass nothing is updated, so instancer pruning and the mesh
        // and light uploads wait until a pass is active.
        if (!GuestRenderPass.active()) {
            return;
        }
        super.render(lightStorage, environmentStorage);

        // Instancers with no instances are deleted and dropped here, and the rest upload their
        // instance data before any draw reads it.
        instancers.values().removeIf(instancer -> {
            if (instancer.instanceCount() == 0) {
                instancer.delete();
                return true;
            }
            instancer.updateBuffer();
            return false;
        });
        // Draws of deleted instancers are removed after the instancer pass so that none of them
        // reaches the drawing loop.
        draws.removeIf(GuestInstancedDraw::deleted);
        // Upload pooled meshes before drawing.
        meshes.flush();
        // Patch indices are rebuilt lazily on the first tessellated draw of the frame.
        patchIndicesPrepared = false;
        // Light data is uploaded before bindDraw passes light to the programs.
        light.flush(lightStorage);

        Uniforms.bindAll();
        // Cleared here so that renderOit only sees draws set aside by this frame's render.
        translucent.clear();
        // The pass is closed by try-with-resources, so the shadow early return below still ends
        // it.
        try (var pass = new GuestRenderPass(false, false)) {
            programs.own(pass.host);
            guestPipelines.own(pass.host);
            shadowPipelines.own(pass.host);
            // When the pack disables shadows the shadow pass draws nothing, and the translucent
            // list stays empty for renderOit.
            if (pass.shadow && !pass.host.contracts().properties.shadowEnabled()) {
                return;
            }
            if (pass.shadow) {
                ++shadowFrames;
            }

            // Bound once before the loop; bindDraw rebinds it after each element buffer change.
            vao.bindForDraw();
            for (var draw : draws) {
                // Skip blob shadows when the host suppresses them.
                if (pass.host.suppressBlobShadows && draw.material().texture().equals(BLOB_SHADOW) ||
                    // Shadow passes render only what casts a shadow.
                    pass.shadow && !draw.castsShadow(pass.host)) {
                    continue;
                }
                int kind = draw.kind(pass.host);
                // Translucent entities render here with the opaque draws when the pack provides
                // gbuffers_entities.
                boolean drawnViaEntityContract = !pass.shadow && kind == TaggedEnvironment.ENTITY
                    && draw.material().transparency() == Transparency.TRANSLUCENT
                    && pass.host.contracts().has(ContractProgram.GBUFFERS_ENTITIES);
                boolean lateRoute = TaggedEnvironment.isRoutedKind(kind);
                // Reads as (non-opaque and not drawn via the entity contract) or routed kind, so
                // routed kinds are always deferred, even when opaque.
                if (draw.material().transparency() != Transparency.OPAQUE && !drawnViaEntityContract || lateRoute) {
                    translucent.add(draw);
                    continue;
                }
                // The phase is activated before the program lookup, which receives the pass.
                pass.activate(phase(pass, draw));
                var program = programs.get(pass, draw, false);
                bindDraw(pass, program, draw, 0);
                program.activateInstances();
                draw.render(instances, program.tessellated ? patches : null, false);
                program.finishInstances();
            }
        }
    }

    @Override
    public void renderOit(LightStorage lightStorage, EnvironmentStorage environmentStorage) {
        // Like render, does nothing without an active shader pack pass.
        if (!GuestRenderPass.active()) {
            return;
        }
        Uniforms.bindAll();
        var minecraft = net.minecraft.client.Minecraft.func_71410_x();
        chunks.clear();
        // When terrain was captured natively its slices replace the chunk list, so chunks stays
        // empty.
        boolean nativeCapture = NothiriumTerrain.captured();
        try (var pass = new GuestRenderPass(true, false)) {
            if (pass.shadow && !pass.host.contracts().properties.shadowEnabled()) {
                return;
            }
            // Collect translucent chunks unless terrain was captured natively; shadow passes
            // only do so when translucent shadows are enabled.
            if (!nativeCapture && (!pass.shadow || pass.host.settings().shadowTranslucent())) {
                // Only chunks whose translucent layer count is above zero are kept, so drawChunk
                // never gets an empty range.
                for (var chunk : minecraft.field_71438_f.field_174996_N.field_178009_a) {
                    if (chunk.func_178565_b(net.minecraft.util.BlockRenderLayer.TRANSLUCENT.ordinal()).field_177364_c > 0) {
                        chunks.add(chunk);
                    }
                }
            }
            // With no terrain and no deferred draws there is nothing to composite, and the pass
            // ends before any pipeline is begun.
            boolean hasTerrain = nativeCapture ? !NothiriumTerrain.slices().isEmpty() : !chunks.isEmpty();
            if (!hasTerrain && translucent.isEmpty()) {
                return;
            }
            // In deferred-replay hosts the main pass skips the OIT pipelines entirely and draws
            // terrain and every deferred draw directly with depth writes on.
            if (!pass.shadow && pass.host.deferredReplay()) {
                GlStateManager.func_179132_a(true);
                submitNativeTranslucent(pass);
                return;
            }

            var pipelines = pass.shadow ? shadowPipelines : guestPipelines;
            // Short-circuits so that begin is not called when neither terrain nor any deferred
            // draw would enter the shared pipelines.
            boolean mayPublishShared = hasTerrain || translucent.stream().anyMatch(draw -> sharedOitMaterial(pass, draw));
            if (mayPublishShared && pipelines.begin(pass, programs, translucent, hasTerrain)) {
                // The native batch is prepared once, before the modes loop, using the tessellation
                // flag of the DEPTH_RANGE terrain program.
                if (nativeCapture && hasTerrain) nativeTerrain().prepareNative(NothiriumTerrain.slices(), false, pipelines.terrain(pass, OitPass.DEPTH_RANGE, true).tessellated);
                try {
                    for (var mode : OitPass.values()) {
                        // COEFFICIENTS is skipped when the contract has no ranks; every other mode
                        // prepares the pipeline, draws terrain and then the shared draws.
                        if (mode == OitPass.COEFFICIENTS
                                && pipelines.contract().ranks().length == 0) continue;
                        pipelines.prepare(mode);
                        if (hasTerrain) {
                            var terrain = pipelines.terrain(pass, mode, nativeCapture);
                            // Terrain is drawn first in each mode, then the vertex array is
                            // rebound for the instanced draws, since drawChunk leaves chunkVao
                            // bound.
                            terrain.bind(pass, 0);
                            pipelines.bind(terrain.program);
                            if (nativeCapture) {
                                nativeTerrain().draw(terrain);
                            } else {
                                for (var chunk : chunks) {
                                    drawChunk(chunk, 0, chunk.func_178565_b(net.minecraft.util.BlockRenderLayer.TRANSLUCENT.ordinal()).field_177364_c / 4, terrain.tessellated);
                                }
                            }
                        }
                        vao.bindForDraw();
                        for (var draw : translucent) {
                            if (!sharedOitMaterial(pass, draw)) continue;
                            var program = programs.get(pass, draw, mode, pipelines.contract());
                            bindDraw(pass, program, draw, 0);
                            // Depth writes are turned off after bindDraw, overriding the
                            // material's depth mask set by bindMaterial, so shared draws never
                            // write depth inside the pipelines.
                            GlStateManager.func_179132_a(false);
                            pipelines.bind(program.program);
                            program.activateInstances();
                            draw.render(instances, program.tessellated ? patches : null, false);
                            program.finishInstances();
                        }
                    }
                    // finish runs in finally, so pipeline state is ended even if compositing or a
                    // draw throws.
                    pipelines.composite();
                } finally {
                    pipelines.finish();
                }
                // Clearing the chunks and native slices here keeps submitNativeTranslucent from
                // drawing the terrain a second time.
                chunks.clear();
                if (nativeCapture) NothiriumTerrain.slices().clear();
                // Draws that went through the shared pipelines are dropped, leaving the draws for
                // submitNativeTranslucent and the depth-only pass.
                translucent.removeIf(draw -> sharedOitMaterial(pass, draw));
                if (translucent.isEmpty()) return;
                // The pass is rebound before the remaining draws because the pipelines changed GL
                // state.
                pass.rebind();
            }
            // When begin returned false or was skipped, chunks and slices are still filled and the
            // terrain is drawn here instead.
            submitNativeTranslucent(pass);
            // The shadow pass never gets the depth-only pass.
            if (pass.shadow) return;
            // Translucent draws that don't write depth get a depth-only pass, except glint and,
            // when the host lights emissives, additive or lightning draws.
            vao.bindForDraw();
            for (var draw : translucent) {
                Transparency layer = draw.material().transparency();
                // Routed kinds never count as consumed emissives, so an additive routed draw
                // without depth writes still gets a depth-only pass.
                boolean consumedEmissive = !TaggedEnvironment.isRoutedKind(draw.kind(pass.host))
                    && (layer == Transparency.ADDITIVE || layer == Transparency.LIGHTNING);
                if (draw.material().writeMask().depth() || layer == Transparency.GLINT
                    || (consumedEmissive && pass.host.emissiveLight())) {
                    continue;
                }
                pass.activate(phase(pass, draw));
                var program = programs.get(pass, draw, false);
                bindDraw(pass, program, draw, 0);
                // Depth only: color writes off, depth writes on.
                net.minecraft.client.renderer.GlStateManager.func_179135_a(false, false, false, false);
                net.minecraft.client.renderer.GlStateManager.func_179132_a(true);
                program.activateInstances();
                draw.render(instances, program.tessellated ? patches : null, false);
                program.finishInstances();
            }
        }
    }

    /**
     * Lazily creates the native terrain batch so that hosts that never capture terrain natively
     * never allocate one.
     */
    private GuestTerrainBatch nativeTerrain() {
        if (nativeTerrain == null) nativeTerrain = new GuestTerrainBatch();
        return nativeTerrain;
    }

    /**
     * Draws native terrain slices, then collected chunks, then every remaining deferred draw, each
     * in its own gbuffers phase.
     */
    private void submitNativeTranslucent(GuestRenderPass pass) {
        if (NothiriumTerrain.captured() && !NothiriumTerrain.slices().isEmpty()) {
            pass.activate(GuestPhase.TERRAIN_TRANSLUCENT);
            pass.rebind();
            pass.host.prepareMaterial();
            nativeTerrain().drawNative(pass, java.util.List.of(), net.minecraft.util.BlockRenderLayer.TRANSLUCENT);
        }
        // Chunks take the tessellated path whenever the pass has a tessellation evaluation shader,
        // and the primitive type is set to match before drawing.
        if (!chunks.isEmpty()) {
            pass.activate(GuestPhase.TERRAIN_TRANSLUCENT);
            pass.rebind();
            pass.host.prepareMaterial();
            pass.primitive(pass.tessEvaluationShader != 0);
            for (var chunk : chunks) drawChunk(chunk, 0, chunk.func_178565_b(net.minecraft.util.BlockRenderLayer.TRANSLUCENT.ordinal()).field_177364_c / 4, pass.tessEvaluationShader != 0);
        }
        // The vertex array must be rebound because drawChunk leaves chunkVao bound.
        vao.bindForDraw();
        for (var draw : translucent) {
            pass.activate(phase(pass, draw));
            var program = programs.get(pass, draw, false);
            bindDraw(pass, program, draw, 0);
            program.activateInstances();
            draw.render(instances, program.tessellated ? patches : null, false);
            program.finishInstances();
        }
    }

    /**
     * Order matters: inputs are checked before state changes, the host's material preparation runs
     * before the material's OIT and depth state, and the program binds the draw and light before
     * the element buffer is chosen.
     */
    private void bindDraw(GuestRenderPass pass, GuestPrograms.Program program, GuestInstancedDraw draw, int instance) {
        requireInputs(program, draw);
        pass.host.prepareMaterial();
        bindMaterial(program.material(draw));
        program.bindDraw(pass, draw, light, instance);
        // Tessellated programs draw from patch indices, the rest from the pool's index buffer.
        if (program.tessellated) {
            if (!patchIndicesPrepared) {
                if (patches == null) patches = new GuestPatchIndices();
                patches.prepare(meshes.pooledMeshes());
                patchIndicesPrepared = true;
            }
            vao.setElementBuffer(patches.buffer());
        } else {
            vao.setElementBuffer(meshes.indexBuffer());
        }
        vao.bindForDraw();
    }

    @Override
    public boolean sharedOitActive() {
        // Reports true only after the main pipelines rendered a frame and both bit 0 and bit 2 of
        // completedPasses are set (mask 5).
        return guestPipelines.framesRendered > 0
            && (guestPipelines.completedPasses & 5) == 5;
    }

    @Override
    public boolean authoredContractActive() {
        return programs.authoredContractActive();
    }

    @Override
    public boolean shadowContractActive() {
        // Counts shadow passes that got past the shadow-enabled check in render.
        return shadowFrames > 0;
    }

    @Override
    public boolean shadowOitActive() {
        return shadowPipelines.framesRendered > 0;
    }

    /**
     * Supplies this manager's chunk vertex array and quad index pool to the static drawChunk.
     */
    private void drawChunk(net.minecraft.client.renderer.chunk.RenderChunk chunk, int first, int count, boolean tessellated) {
        drawChunk(chunk, first, count, chunkVao, terrainIndices, tessellated);
    }

    @Override
    public void renderCrumbling(java.util.List<dev.engine_room.flywheel.api.backend.Engine.CrumblingBlock> crumblingBlocks) {
        if (!GuestRenderPass.active()) {
            return;
        }
        Uniforms.bindAll();
        // Handles that aren't instanced instancers map to null.
        var breaking = doCrumblingSort(crumblingBlocks, handle -> handle instanceof InstancedInstancer<?> instancer ? instancer : null);
        if (breaking.isEmpty()) {
            return;
        }
        try (var pass = new GuestRenderPass(false, true)) {
            vao.bindForDraw();

            for (var byType : breaking.entrySet()) {
                for (var byStage : byType.getValue().int2ObjectEntrySet()) {
                    // The stage key indexes BREAKING_LOCATIONS, so every stage shares one breaking
                    // texture.
                    var location = CrumblingTextures.BREAKING_LOCATIONS[byStage.getIntKey()];

                    for (var pair : byStage.getValue()) {
                        var instancer = pair.getFirst();

                        for (var raw : instancer.draws()) {
                            var draw = (GuestInstancedDraw) raw;
                            var program = programs.get(pass, draw, true);
                            // The crumbling block's index is passed as the instance to bind, so
                            // only that instance gets the overlay.
                            bindDraw(pass, program, draw, pair.getSecond().index);
                            net.minecraft.client.renderer.GlStateManager.func_179138_g(net.minecraft.client.renderer.OpenGlHelper.field_77478_a);
                            // Bound after bindDraw, so the breaking texture is the last one bound
                            // before the draw.
                            dev.engine_room.flywheel.backend.engine.TextureBinder.bind(location);
                            program.activateInstances();
                            draw.render(instances, program.tessellated ? patches : null, true);
                            program.finishInstances();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void delete() {
        // Native terrain and patch indices are created lazily and may be null here; instancers are
        // deleted before the base class teardown.
        if (nativeTerrain != null) nativeTerrain.delete();
        instancers.values().forEach(InstancedInstancer::delete);
        super.delete();
        meshes.delete();
        terrainIndices.delete();
        if (patches != null) patches.delete();
        vao.delete();
        chunkVao.delete();
        instances.delete();
        light.delete();
        programs.delete();
        guestPipelines.delete();
        shadowPipelines.delete();
    }

    @Override
    public void triggerFallback() {
        // Disable this backend and reload the world renderer.
        GuestBackends.disable();
        net.minecraft.client.Minecraft.func_71410_x().field_71438_f.func_72712_a();
    }

    @Override
    public MeshPool meshPool() {
        return meshes;
    }
}
