/*
 * Adapts the loaded OptiFine shader pack to the GuestHost interface so guest geometry can be drawn
 * with the pack's own programs. One instance is cached per pack and dimension and rebuilt by
 * current() when either changes. Each GuestRole maps to an OptiFine Program, and begin()/end()
 * bracket guest drawing by pushing and popping the active program, draw buffers and draw
 * framebuffer. Shader stages compiled from the pack sources are cached per native program and
 * deleted on invalidate(). Pack sources are read through a GuestShaderPack, with includes and
 * options resolved by OptiFine's parser before the plan transforms them.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.EntityList;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.optifine.shaders.BlockAliases;
import net.optifine.shaders.ClippingHelperShadow;
import net.optifine.shaders.EntityAliases;
import net.optifine.shaders.IShaderPack;
import net.optifine.shaders.ItemAliases;
import net.optifine.shaders.Program;
import net.optifine.shaders.Shaders;
import net.optifine.shaders.config.MacroProcessor;
import net.optifine.shaders.config.ShaderPackParser;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

final class OptifineHost extends GuestHost {
    /**
     * Static no-argument GlStateManager methods looked up once by name; if either is missing,
     * class initialisation fails.
     */
    private static final MethodHandle UNLOCK_ALPHA = unlock("unlockAlpha");
    private static final MethodHandle UNLOCK_BLEND = unlock("unlockBlend");

    /**
     * Cached host for the current pack and dimension; invalidate() clears it and current()
     * rebuilds it.
     */
    private static OptifineHost current;

    private final IShaderPack pack;
    private final int dimension;
    private final ContractPatches.Plan plan;
    /**
     * Entity key to OptiFine alias id; only keys whose alias id is 0 or more are stored.
     */
    private final Map<ResourceLocation, Integer> entities = new HashMap<>();
    /**
     * Stack of program, draw-buffer and framebuffer state saved by begin() and restored by end(),
     * so the calls must nest.
     */
    private final ArrayDeque<NativeState> states = new ArrayDeque<>();
    /**
     * Compiled shader stages per native program, five slots each, with 0 in unused slots.
     */
    private final Map<Program, int[]> compiledSources = new HashMap<>();
    /**
     * Blend modes captured per draw slot right after bind() switched to the role's program, later
     * reused by materialBlend().
     */
    private final Map<GuestRole, ContractProperties.Blend[]> blends = new HashMap<>();

    private OptifineHost(IShaderPack pack, int dimension) {
        super(Shaders.shouldSkipDefaultShadow);
        this.pack = pack;
        this.dimension = dimension;
        // The plan is available only when the pack is the patched OptifineShaderPack; otherwise it
        // stays null and emissiveLight() reports false.
        plan = pack instanceof OptifineShaderPack patched ? patched.plan() : null;
        for (var key : EntityList.func_180124_b()) {
            var type = EntityList.getClass(key);
            int id = EntityAliases.getEntityAliasId(EntityList.getID(type));
            if (id >= 0) {
                entities.put(key, id);
            }
        }
    }

    static boolean active() {
        // A loaded pack whose name is "(internal)" does not count as an active pack.
        return Shaders.shaderPackLoaded && !"(internal)".equals(Shaders.getShaderPackName());
    }

    static OptifineHost current() {
        var pack = Shaders.getShaderPack();
        var world = Minecraft.func_71410_x().field_71441_e;
        // Dimension 0 is used when no world is loaded. The pack is compared by identity, so
        // switching packs or dimensions drops the cached host and its compiled stages.
        int dimension = world == null ? 0 : world.field_73011_w.func_186058_p().func_186068_a();
        if (current == null || current.pack != pack || current.dimension != dimension) {
            invalidate();
            current = new OptifineHost(pack, dimension);
        }
        return current;
    }

    /**
     * Deletes every compiled stage of the cached host, skipping the 0 entries of stages never
     * compiled, then clears the cache so the next current() builds a fresh host.
     */
    static void invalidate() {
        if (current != null) {
            for (int[] stages : current.compiledSources.values()) {
                for (int stage : stages) {
                    if (stage != 0) {
                        GL20.glDeleteShader(stage);
                    }
                }
            }
        }
        current = null;
    }

    /**
     * Dropping the host makes the next current() rebuild the entity alias map and recompile the
     * stages.
     */
    static void aliasesReloaded() {
        invalidate();
    }

    /**
     * A uniform missing from the program yields location -1, which OpenGL ignores for glUniform
     * calls.
     */
    private static void uniform(int program, String name, int value) {
        GL20.glUniform1i(GL20.glGetUniformLocation(program, name), value);
    }

    private static MethodHandle unlock(String name) {
        try {
            return MethodHandles.publicLookup().findStatic(GlStateManager.class, name, MethodType.methodType(void.class));
        } catch (ReflectiveOperationException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    /**
     * invokeExact requires the call site to match the looked-up void() type exactly, and any
     * failure is rethrown as IllegalStateException.
     */
    private static void releaseLocks() {
        try {
            UNLOCK_ALPHA.invokeExact();
            UNLOCK_BLEND.invokeExact();
        } catch (Throwable error) {
            throw new IllegalStateException("OptiFine state locks could not be released", error);
        }
    }

    @Override
    boolean shadow() {
        return Shaders.isShadowPass;
    }

    /**
     * Copies count planes of four floats each into target, so target needs at least count * 4
     * floats; five planes fill target[0..19]. Counts outside 0 to 13 throw.
     */
    @Override
    int shadowPlanes(float[] target) {
        var frustum = (ClippingHelperShadow) (Object) ClippingHelperShadow.getInstance();
        int count = frustum.shadowClipPlaneCount;
        if (count < 0 || count > 13) {
            throw new IllegalStateException("Unsupported shadow plane count " + count);
        }
        var planes = frustum.shadowClipPlanes;
        for (int index = 0; index < count; index++) {
            System.arraycopy(planes[index], 0, target, index * 4, 4);
        }
        return count;
    }

    @Override
    boolean optifineLayout() {
        return true;
    }

    @Override
    float tangentScale() {
        return 32767.0F;
    }

    @Override
    String packName() {
        return Shaders.getShaderPackName();
    }

    @Override
    int dimension() {
        return dimension;
    }

    @Override
    ContractPatches.Plan plan() {
        return plan;
    }

    @Override
    boolean emissiveLight() {
        return plan != null && plan.emissiveLight();
    }

    @Override
    Map<ResourceLocation, Integer> entityIds() {
        return entities;
    }

    @Override
    int blockId(IBlockState state) {
        // Uses the block alias when one exists, otherwise the raw block id, since a negative alias
        // means none is defined.
        int block = Block.func_149682_b(state.func_177230_c());
        int alias = BlockAliases.getBlockAliasId(block, state.func_177230_c().func_176201_c(state));
        return alias < 0 ? block : alias;
    }

    @Override
    int itemId(ItemStack item) {
        int id = Item.func_150891_b(item.func_77973_b());
        int alias = ItemAliases.getItemAliasId(id);
        return alias < 0 ? id : alias;
    }

    @Override
    Settings settings() {
        return new Settings(
                Shaders.isOldLighting(),
                Shaders.isSeparateAo(),
                Shaders.isRenderShadowTranslucent(),
                true,
                true,
                true,
                false
        );
    }

    /**
     * Every shadow role shares the single shadow program; any non-shadow role not listed falls
     * back to the terrain program.
     */
    private Program nativeProgram(GuestRole role) {
        if (role.shadow()) {
            return Shaders.ProgramShadow;
        }
        return switch (role) {
            case GBUFFERS_TERRAIN_SOLID -> Shaders.ProgramTerrainSolid;
            case GBUFFERS_TERRAIN_CUTOUT_MIP -> Shaders.ProgramTerrainCutoutMip;
            case GBUFFERS_TERRAIN_CUTOUT -> Shaders.ProgramTerrainCutout;
            case GBUFFERS_BLOCK, GBUFFERS_BLOCK_TRANSLUCENT -> Shaders.ProgramBlock;
            case GBUFFERS_ENTITIES, GBUFFERS_ENTITIES_TRANSLUCENT, GBUFFERS_LIGHTNING -> Shaders.ProgramEntities;
            case GBUFFERS_WATER -> Shaders.ProgramWater;
            case GBUFFERS_DAMAGEDBLOCK -> Shaders.ProgramDamagedBlock;
            case GBUFFERS_BEACONBEAM -> Shaders.ProgramBeaconBeam;
            case GBUFFERS_ARMOR_GLINT -> Shaders.ProgramArmorGlint;
            case GBUFFERS_SPIDEREYES -> Shaders.ProgramSpiderEyes;
            default -> Shaders.ProgramTerrain;
        };
    }

    @Override
    void begin(GuestRole role, GuestPhase phase) {
        // The state is saved before bind() switches programs so end() can restore exactly what was
        // active when begin() was called.
        states.push(new NativeState(Shaders.activeProgram, Shaders.activeDrawBuffers, GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)));
        bind(role, phase);
    }

    @Override
    void bind(GuestRole role, GuestPhase phase) {
        // Blend modes are captured after the program switch so they reflect the blend state active
        // with the role's program.
        Shaders.useProgram(nativeProgram(role));
        var modes = new ContractProperties.Blend[drawBuffers(role).length];
        for (int slot = 0; slot < modes.length; slot++) {
            modes[slot] = ContractProperties.Blend.capture(slot);
        }
        blends.put(role, modes);
        boolean alpha = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
        int function = GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC);
        float reference = GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF);
        // Alpha test state is read first, then the locks are released so the same function,
        // reference and enable flag can be passed back through GlStateManager, followed by the
        // captured blend modes.
        releaseLocks();
        GlStateManager.func_179092_a(function, reference);
        if (alpha) {
            GlStateManager.func_179141_d();
        } else {
            GlStateManager.func_179118_c();
        }
        for (int slot = 0; slot < modes.length; slot++) {
            modes[slot].apply(slot);
        }
    }

    @Override
    void end() {
        // Pops the state pushed by the matching begin(); calling end() without one throws from
        // ArrayDeque.pop().
        NativeState state = states.pop();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, state.framebuffer);
        Shaders.useProgram(state.program);
        Shaders.setDrawBuffers(state.drawBuffers);
    }

    @Override
    int program(GuestRole role) {
        return nativeProgram(role).getId();
    }

    @Override
    int[] drawBuffers(GuestRole role) {
        // Converts the attachment enums into attachment indexes, reading relative to the buffer
        // position without moving it; GL_COLOR_ATTACHMENT0 + 2 becomes 2. A program without draw
        // buffers reports attachment 0.
        var buffers = nativeProgram(role).getDrawBuffers();
        if (buffers == null) {
            return new int[]{0};
        }
        int[] result = new int[buffers.remaining()];
        for (int index = 0; index < result.length; index++) {
            result[index] = buffers.get(buffers.position() + index) - GL30.GL_COLOR_ATTACHMENT0;
        }
        return result;
    }

    @Override
    void targets(GuestRole role, int[] buffers) {
        // Reverses drawBuffers(): {0, -1, 3} becomes COLOR_ATTACHMENT0, GL_NONE,
        // COLOR_ATTACHMENT3, and the buffer is flipped so OptiFine reads it from the start.
        var drawBuffers = BufferUtils.createIntBuffer(buffers.length);
        for (int buffer : buffers) {
            drawBuffers.put(buffer < 0 ? GL11.GL_NONE : GL30.GL_COLOR_ATTACHMENT0 + buffer);
        }
        drawBuffers.flip();
        Shaders.setDrawBuffers(drawBuffers);
    }

    @Override
    void materialBlend(GuestRole role, Material material, int[] buffers) {
        // When the native program declares a blend state, the modes captured in bind() are used,
        // with slots past the captured range clamped to the last one, so slot 4 with two captured
        // modes uses index 1. Otherwise shadow roles use OFF and others use the material's
        // transparency, as do roles that bind() has not run for.
        var fallback = role.shadow() ? ContractProperties.Blend.OFF : ContractProperties.Blend.material(material.transparency());
        var overrides = nativeProgram(role).getBlendState() != null ? blends.get(role) : null;
        for (int slot = 0; slot < buffers.length; slot++) {
            var mode = overrides == null ? fallback : overrides[Math.min(slot, overrides.length - 1)];
            mode.apply(slot);
        }
    }

    @Override
    GuestProgramHandle createProgram(GuestRole role) {
        return new OptifineProgram(nativeProgram(role));
    }

    @Override
    void prepareMaterial() {
        // Binds whichever program OptiFine currently has active, so it must run after the role's
        // program was selected.
        GlProgram.bind(Shaders.activeProgramID);
    }

    /**
     * program must come from createProgram() of this host, because it is cast to OptifineProgram.
     */
    @Override
    void bindResources(GuestRole role, GuestProgramHandle program, GuestDraw draw, float alphaReference) {
        boolean shadow = Shaders.isShadowPass;
        boolean renderingDfb = Shaders.isRenderingDfb;
        OptifineIntegration.uploadingGuest = true;
        // The shadow and deferred flags are cleared, and the guest-upload flag set, only while the
        // guest program is selected and its uniforms written; finally restores all three even when
        // a call throws.
        try {
            Shaders.isShadowPass = false;
            Shaders.isRenderingDfb = false;
            Shaders.useProgram(((OptifineProgram) program).program);
            int tag = draw == null ? 0 : draw.tag(this);
            int itemTag = draw == null ? 0 : draw.itemTag(this);
            // Untagged draws get entityId 0, blockEntityId -1 and currentRenderedItemId -1.
            // entityColor is always zeroed, and a NaN alphaReference leaves the program's
            // alphaTestRef unchanged.
            uniform(program.id, "entityId", TaggedEnvironment.isEntity(tag) ? TaggedEnvironment.id(tag) : 0);
            uniform(program.id, "blockEntityId", TaggedEnvironment.kind(tag) == TaggedEnvironment.BLOCK_ENTITY ? TaggedEnvironment.id(tag) : -1);
            uniform(program.id, "currentRenderedItemId", itemTag == 0 ? -1 : TaggedEnvironment.id(itemTag));
            GL20.glUniform4f(GL20.glGetUniformLocation(program.id, "entityColor"), 0.0F, 0.0F, 0.0F, 0.0F);
            if (!Float.isNaN(alphaReference)) {
                GL20.glUniform1f(GL20.glGetUniformLocation(program.id, "alphaTestRef"), alphaReference);
            }
        } finally {
            Shaders.isShadowPass = shadow;
            Shaders.isRenderingDfb = renderingDfb;
            OptifineIntegration.uploadingGuest = false;
        }
    }

    @Override
    int[] shaders(GuestRole role, int program) {
        // Keyed by native program, so roles sharing one, such as all shadow roles, share the same
        // compiled stages. The geometry stage is optional and the remaining slots stay 0.
        return compiledSources.computeIfAbsent(nativeProgram(role), nativeProgram -> {
            String[] originals = OptifineIntegration.sources(nativeProgram);
            var stages = new int[5];
            try {
                stages[0] = GuestPrograms.compile(GL20.GL_VERTEX_SHADER, originals[0]);
                stages[1] = GuestPrograms.compile(GL20.GL_FRAGMENT_SHADER, originals[1]);
                if (originals[2] != null) {
                    stages[2] = GuestPrograms.compile(GL32.GL_GEOMETRY_SHADER, originals[2]);
                }
                return stages;
            } catch (RuntimeException error) {
                for (int shader : stages) {
                    if (shader != 0) {
                        GL20.glDeleteShader(shader);
                    }
                }
                throw error;
            }
        });
    }

    @Override
    boolean nativeTessellated() {
        return false;
    }

    @Override
    Iterable<Integer> storageBindings() {
        return OptifineReplayBridge.storageBindings();
    }

    @Override
    int storageHandle(int binding) {
        return OptifineReplayBridge.storageHandle(binding);
    }

    @Override
    void restoreStorage() {
        OptifineReplayBridge.restoreStorage();
    }

    @Override
    List<String> sourceCandidates(GuestShaderPack pack, String program) {
        // The dimension-specific source comes first, so in dimension -1 the path prefix +
        // "world-1/" + program is tried before prefix + program.
        return List.of(pack.prefix() + "world" + dimension + "/" + program,
                pack.prefix() + program);
    }

    @Override
    String preprocess(GuestShaderPack pack, String path, ContractProgram program, int type)
            throws IOException {
        try (var stream = pack.getResourceAsStream(path)) {
            var reader = new BufferedReader(new StringReader(new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
            // The path gets a leading slash for OptiFine's include resolver, and PackSource strips
            // it again before reading from the guest pack.
            try (var resolved = ShaderPackParser.resolveIncludes(reader, "/" + path, new PackSource(pack), 0, new ArrayList<>(), 0)) {
                var source = new StringBuilder();
                var options = Shaders.getShaderPackOptions();
                for (String line = resolved.readLine(); line != null; line = resolved.readLine()) {
                    // Each resolved line has the pack's current option values applied before the
                    // whole source is transformed with the plan for this program and shader type.
                    source.append(Shaders.applyOptions(line, options)).append('\n');
                }
                return DeferredReplayCompilation.transform(plan, program.sourceName, source.toString(), type);
            }
        }
    }

    /**
     * Returns empty properties when the pack has no such file. Option source lines starting with
     * "#" are prepended so the macro processor evaluates the file with the pack's current option
     * values.
     */
    @Override
    Properties contractProperties(GuestShaderPack pack) throws IOException {
        var result = new Properties();
        var source = pack.read("colorwheel.properties");
        if (source == null) {
            return result;
        }
        var defines = new StringBuilder();
        for (var option : Shaders.getShaderPackOptions()) {
            var line = option.getSourceLine();
            if (line != null && line.startsWith("#")) {
                defines.append(line).append('\n');
            }
        }
        try (
                var input = new ByteArrayInputStream((defines + source).getBytes(StandardCharsets.UTF_8));
                var processed = MacroProcessor.process(input, "colorwheel.properties")
        ) {
            result.load(processed);
        }
        return result;
    }

    private record NativeState(Program program, IntBuffer drawBuffers, int framebuffer) {
    }

    /**
     * A guest program is a fresh GL program paired with a Program copied from the native one and
     * given the new program id.
     */
    private static final class OptifineProgram extends GuestProgramHandle {
        private final Program program;

        private OptifineProgram(Program nativeProgram) {
            super(GL20.glCreateProgram());
            OptifineIntegration.newGuestProgram();
            program = new Program(0, "CrankShaft guest", nativeProgram.getProgramStage(), nativeProgram);
            program.copyFrom(nativeProgram);
            program.setId(id);
        }
    }

    /**
     * Presents a GuestShaderPack to OptiFine's include parser: leading slashes are stripped,
     * IOException is wrapped as UncheckedIOException, every directory is reported as present, and
     * close() leaves the guest pack open.
     */
    private record PackSource(GuestShaderPack source) implements IShaderPack {
        @Override
        public String getName() {
            return source.getName();
        }

        @Override
        public InputStream getResourceAsStream(String path) {
            try {
                return source.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }

        @Override
        public boolean hasDirectory(String path) {
            return true;
        }

        @Override
        public void close() {
        }
    }
}
