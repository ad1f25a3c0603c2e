/*
 * Base for the shader-pack hosts. active and current pick the ausm host when that mod is loaded
 * and the OptiFine host otherwise. Subclasses supply pack access, id tables, settings, GL state
 * and the begin, bind and end hooks. The base adds caches that live as long as the instance: the
 * contract set and tessellation flag loaded on first use, preprocessed fragment sources by shader
 * handle, demoted sources, and the verdicts of stage-effect checks.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslPreprocessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.common.Loader;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryStack;

abstract class GuestHost {
    final GuestSamplerUnits samplers = new GuestSamplerUnits();
    /**
     * Field initializers run before the constructor body, so GuestSsbos receives this while
     * suppressBlobShadows is still unassigned.
     */
    final GuestSsbos storage = new GuestSsbos(this);
    final boolean suppressBlobShadows;
    /**
     * Keyed by GL shader handle and filled by fragment.
     */
    private final Int2ObjectOpenHashMap<String> fragments = new Int2ObjectOpenHashMap<>();
    private final Map<String, GuestShaders.Demoted> demoted = new HashMap<>();
    /**
     * Sources that passed checkStageEffects. impureStages maps rejected sources to their error
     * message, so a rejection is replayed without rechecking.
     */
    private final Set<String> pureStages = new HashSet<>();
    private final Map<String, String> impureStages = new HashMap<>();
    private ContractProgramSet contracts;
    /**
     * Null until tessellated first computes it.
     */
    private Boolean tessellated;

    GuestHost(boolean suppressBlobShadows) {
        this.suppressBlobShadows = suppressBlobShadows;
    }

    static boolean active() {
        // When ausm is loaded its answer is final, even if OptiFine is also present.
        return Loader.isModLoaded("ausm") ?
            AusmHost.active()
            : FMLClientHandler.instance().hasOptifine() && OptifineHost.active();
    }

    static GuestHost current() {
        if (Loader.isModLoaded("ausm")) {
            return AusmHost.current();
        }
        if (FMLClientHandler.instance().hasOptifine()) {
            return OptifineHost.current();
        }
        // Reached only when neither ausm nor OptiFine is present.
        throw new IllegalStateException("No shader host is installed");
    }

    abstract boolean shadow();

    /**
     * The default host reports no shadow planes and leaves the array untouched.
     */
    int shadowPlanes(float[] planes) {
        return 0;
    }

    float shadowDistance() {
        return 0;
    }

    abstract String packName();

    abstract int dimension();

    abstract ContractPatches.Plan plan();

    abstract List<String> sourceCandidates(GuestShaderPack pack, String program) throws IOException;

    abstract String preprocess(GuestShaderPack pack, String path, ContractProgram program, int stage) throws IOException;

    abstract Properties contractProperties(GuestShaderPack pack) throws IOException;

    abstract int blockId(IBlockState state);

    abstract int itemId(ItemStack stack);

    abstract Map<ResourceLocation, Integer> entityIds();

    abstract Settings settings();

    abstract void begin(GuestRole role, GuestPhase phase);

    abstract void bind(GuestRole role, GuestPhase phase);

    abstract void end();

    abstract int program(GuestRole role);

    abstract int[] drawBuffers(GuestRole role);

    abstract void targets(GuestRole role, int[] buffers);

    abstract void materialBlend(GuestRole role, Material material, int[] buffers);

    void prepareMaterial() {
    }

    abstract GuestProgramHandle createProgram(GuestRole role);

    abstract void bindResources(GuestRole role, GuestProgramHandle handle, GuestDraw draw, float alphaReference);

    abstract Iterable<Integer> storageBindings();

    abstract int storageHandle(int binding);

    abstract void restoreStorage();

    abstract boolean emissiveLight();

    boolean optifineLayout() {
        return false;
    }

    float tangentScale() {
        return 1;
    }

    /**
     * True only when there is a plan and that plan has a replay profile.
     */
    final boolean deferredReplay() {
        return plan() != null && plan().replayProfile() != null;
    }

    TerrainBuffer.Slice terrainSlice(VertexBuffer buffer) {
        return TerrainBuffer.source(buffer);
    }

    BlockPos terrainOrigin(RenderChunk chunk, TerrainBuffer.Slice slice) {
        return TerrainBuffer.origin(chunk, slice);
    }

    final ContractProgramSet contracts() {
        if (contracts == null) {
            contracts = ContractProgramSet.load(this);
        }
        return contracts;
    }

    final GuestShaderPack openPack() throws IOException {
        // A null plan opens the pack without one.
        return plan() == null ? new GuestShaderPack(packName()) : new GuestShaderPack(packName(), plan());
    }

    /**
     * Returns GL shader handles by stage: slot 0 vertex, 1 fragment, 2 geometry, 3 tessellation
     * control, 4 tessellation evaluation. Stages that are not attached stay 0.
     */
    int[] shaders(GuestRole role, int program) {
        var shaders = new int[5];
        try (var stack = MemoryStack.stackPush()) {
            // The buffer is sized by the attached count, so a single query fills it.
            var attached = stack.mallocInt(GL20.glGetProgrami(program, GL20.GL_ATTACHED_SHADERS));
            GL20.glGetAttachedShaders(program, null, attached);
            for (int i = 0; i < attached.limit(); i++) {
                var shader = attached.get(i);
                switch (GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE)) {
                    case GL20.GL_FRAGMENT_SHADER -> shaders[1] = shader;
                    case GL20.GL_VERTEX_SHADER -> shaders[0] = shader;
                    case GL32.GL_GEOMETRY_SHADER -> shaders[2] = shader;
                    case GL40.GL_TESS_EVALUATION_SHADER -> shaders[4] = shader;
                    case GL40.GL_TESS_CONTROL_SHADER -> shaders[3] = shader;
                    // Any other stage type aborts the lookup.
                    default -> throw new IllegalStateException("Unexpected world shader stage");
                }
            }
        }
        return shaders;
    }

    final boolean tessellated() {
        if (tessellated != null) {
            return tessellated;
        }
        // Contracts are checked first. nativeTessellated is called only when they do not report
        // tessellation, and the result is cached for the instance.
        return tessellated = contracts().tessellated() || nativeTessellated();
    }

    abstract boolean nativeTessellated();

    final String fragment(GuestRenderPass pass) {
        var source = fragments.get(pass.fragmentShader);
        if (source == null) {
            // Read back from GL and preprocessed once per handle; later calls return the cached
            // text.
            source = GlslPreprocessor.preprocess(GL20.glGetShaderSource(pass.fragmentShader));
            fragments.put(pass.fragmentShader, source);
        }
        return source;
    }

    final GuestShaders.Demoted demote(String source) {
        // Memoized per exact source string.
        return demoted.computeIfAbsent(source, GuestShaders::demote);
    }

    final void checkStageEffects(String source) {
        // Null sources are ignored, and a source that passed once is not checked again.
        if (source == null || pureStages.contains(source)) {
            return;
        }
        var error = impureStages.get(source);
        if (error != null) {
            // A source that failed before gets a new exception carrying the cached message.
            throw new UnsupportedOperationException(error);
        }
        try {
            GuestShaders.checkStageEffects(source);
            pureStages.add(source);
        } catch (UnsupportedOperationException rejected) {
            // The first rejection records its message and rethrows the original exception.
            impureStages.put(source, rejected.getMessage());
            throw rejected;
        }
    }

    /**
     * castsShadow in GuestDrawMetadata reads shadowEntities, shadowPlayer, shadowBlockEntities and
     * shadowLightBlockEntities from these flags.
     */
    record Settings(boolean oldLighting, boolean separateAo, boolean shadowTranslucent, boolean shadowEntities, boolean shadowPlayer, boolean shadowBlockEntities, boolean shadowLightBlockEntities) {
    }
}
