/*
 * Adapts the PipelineContext singleton to the GuestHost operations: beginning, binding and ending
 * passes, program ids, draw buffer targets, blend modes, block, item and entity ids, storage
 * buffers and pack source preprocessing. current() caches one host that snapshots the shader
 * properties, the dimension id, the patch plan and the terrain program, and it builds a new one
 * when any of them changes. Most other methods read live state from PipelineContext.getInstance()
 * on each call, so they follow the pipeline even between rebuilds. Guest roles and phases map to
 * native enums by constant name. Blend state is captured from the native pipeline once per role
 * and transparency, then replayed.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.luna.ausm.api.pipeline.fbo.Attachment;
import com.luna.ausm.api.pipeline.pack.ShaderRenderSettings;
import com.luna.ausm.api.pipeline.shader.RenderPass;
import com.luna.ausm.api.pipeline.shader.WorldRenderingPhase;
import com.luna.ausm.impl.pipeline.PipelineContext;
import com.luna.ausm.impl.pipeline.pack.ShaderDimensionContext;
import com.luna.ausm.impl.pipeline.pack.ShaderPack;
import com.luna.ausm.impl.pipeline.pack.ShaderPackLayout;
import com.luna.ausm.impl.pipeline.pack.ShaderPreprocessor;
import com.luna.ausm.impl.pipeline.pack.ShaderProperties;
import com.luna.ausm.impl.pipeline.pack.ShaderPropertiesPreprocessor;
import com.luna.ausm.impl.pipeline.shader.ShaderProgram;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minecraft.block.state.IBlockState;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

final class AusmHost extends GuestHost {
    /**
     * Four zeros; bindResources installs this as the entity color for guest draws so no tint is
     * uploaded, then restores the previous array.
     */
    private static final float[] NO_ENTITY_COLOR = new float[4];
    private static AusmHost current;

    private final ShaderProperties properties;
    private final int dimension;
    private final ContractPatches.Plan plan;
    /**
     * The terrain program at construction time; current() compares it by identity to detect a
     * program reload.
     */
    private final ShaderProgram programEpoch;
    /**
     * Keyed by role and transparency only, and it lives as long as this host, so a rebuilt host
     * starts with an empty cache.
     */
    private final Map<BlendKey, ContractProperties.Blend[]> nativeBlends = new HashMap<>();

    private AusmHost(ShaderProperties properties, ShaderProgram epoch) {
        // The entity-shadow flag is read once here, so a later change reaches the guest only after
        // current() builds a new host.
        super(PipelineContext.getInstance().shouldDisableVanillaEntityShadows());
        this.properties = properties;
        this.programEpoch = epoch;
        dimension = ShaderDimensionContext.currentDimensionId();
        plan = AusmContractShaderProperties.of(properties).flywheel$patches();
    }

    static boolean active() {
        return PipelineContext.getInstance().isActive();
    }

    static AusmHost current() {
        PipelineContext pipeline = PipelineContext.getInstance();
        ShaderProperties properties = pipeline.shaderProperties;
        ShaderProgram epoch = pipeline.effectivePipelineProgram(RenderPass.GBUFFERS_TERRAIN)
                .shaderProgram();
        // Each test compares by reference, so a new properties object, a dimension change, a
        // replaced plan or a different terrain program instance forces a rebuild, which also drops
        // nativeBlends. Example: moving from dimension 0 to -1 with the same pack returns a fresh
        // host whose dimension() is -1.
        if (current == null
                || current.properties != properties
                || current.dimension != ShaderDimensionContext.currentDimensionId()
                || current.plan != AusmContractShaderProperties.of(properties).flywheel$patches()
                || current.programEpoch != epoch) {
            current = new AusmHost(properties, epoch);
        }
        return current;
    }

    private static RenderPass nativeRole(GuestRole role) {
        // valueOf throws IllegalArgumentException when RenderPass has no constant with the guest
        // role's name; nativePhase below has the same rule.
        return RenderPass.valueOf(role.name());
    }

    private static WorldRenderingPhase nativePhase(GuestPhase phase) {
        return WorldRenderingPhase.valueOf(phase.name());
    }

    @Override
    boolean nativeTessellated() {
        // Only passes whose names start with GBUFFERS_ or SHADOW count, so a tessellated program
        // in any other pass leaves the result false; null shaders are skipped.
        for (Map.Entry<RenderPass, com.luna.ausm.impl.pipeline.shader.PipelineProgram> entry : PipelineContext.getInstance().programs.entrySet()) {
            String pass = entry.getKey().name();
            if (!pass.startsWith("GBUFFERS_") && !pass.startsWith("SHADOW")) {
                continue;
            }
            ShaderProgram shader = entry.getValue().shaderProgram();
            if (shader != null && shader.isTessellated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    boolean shadow() {
        return PipelineContext.getInstance().isShadowPassActive();
    }

    @Override
    float shadowDistance() {
        return (float) PipelineContext.getInstance().shadowRenderCullDistance();
    }

    @Override
    String packName() {
        return PipelineContext.getInstance().activePackName;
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
        // A null plan means no patches, so emissive light is off.
        return plan != null && plan.emissiveLight();
    }

    @Override
    int blockId(IBlockState state) {
        return properties.blockIds().idFor(state);
    }

    @Override
    int itemId(ItemStack item) {
        return properties.itemIds().idFor(item);
    }

    @Override
    Map<ResourceLocation, Integer> entityIds() {
        return properties.entityIds();
    }

    @Override
    Settings settings() {
        ShaderRenderSettings settings = properties.renderSettings();
        // Arguments are positional and must keep the order of the Settings constructor.
        return new Settings(
                settings.oldLighting(),
                settings.separateAo(),
                settings.shadowTranslucent(),
                settings.shadowEntities(),
                settings.shadowPlayer(),
                settings.shadowBlockEntities(),
                settings.shadowLightBlockEntities());
    }

    @Override
    void begin(GuestRole role, GuestPhase phase) {
        // begin hands role and phase to the pipeline in one call, while bind sets the phase first
        // and then binds the role's program.
        PipelineContext.getInstance().beginPass(nativeRole(role), nativePhase(phase));
    }

    @Override
    void bind(GuestRole role, GuestPhase phase) {
        PipelineContext pipeline = PipelineContext.getInstance();
        pipeline.setPhase(nativePhase(phase));
        // A false result means the pipeline has no program for this role, which is treated as
        // fatal instead of drawing with whatever program is already bound.
        if (!pipeline.bindPass(nativeRole(role))) {
            throw new IllegalStateException("AUSM world program is unavailable: " + role);
        }
    }

    @Override
    void end() {
        PipelineContext.getInstance().endPass();
    }

    @Override
    int program(GuestRole role) {
        // Uses the effective program for the role rather than the raw programs entry that
        // drawBuffers reads.
        return PipelineContext.getInstance().effectivePipelineProgram(nativeRole(role))
                .shaderProgram()
                .getId();
    }

    @Override
    int[] drawBuffers(GuestRole role) {
        PipelineContext pipeline = PipelineContext.getInstance();
        // Reads the role's own entry in programs, so a role without one fails here, and turns its
        // effective attachments into color indices; attachments 0 and 2 give {0, 2}.
        return pipeline.programs.get(nativeRole(role))
                .effectiveDrawBuffers(pipeline.programs)
                .stream()
                .mapToInt(Attachment::getIndex)
                .toArray();
    }

    @Override
    void targets(GuestRole role, int[] buffers) {
        PipelineContext pipeline = PipelineContext.getInstance();
        com.luna.ausm.impl.pipeline.shader.PipelineProgram program = pipeline.effectivePipelineProgram(nativeRole(role));
        List<Attachment> attachments = Arrays.stream(buffers)
                .mapToObj(Attachment::fromColorIndex)
                .toList();
        // Shadow roles and gbuffer roles are configured through separate pipeline methods with the
        // same attachment list.
        if (role.shadow()) {
            pipeline.configureShadowDrawBuffers(program, attachments);
        } else {
            pipeline.configureGbufferDrawBuffers(program, attachments);
        }
    }

    @Override
    void materialBlend(GuestRole role, Material material, int[] buffers) {
        // On the first call for a role and transparency, the material's fallback blend is set on
        // each buffer, the pipeline applies its own blend mode for the role over those
        // attachments, and the resulting state of each slot is read back. Later calls only replay
        // that array. buffers is not part of the key, so the captured length comes from the first
        // call: three buffers then means slots 0 to 2 are replayed on every later call.
        ContractProperties.Blend[] modes = nativeBlends.computeIfAbsent(
                new BlendKey(role, material.transparency()),
                key -> {
                    ContractProperties.Blend fallback = ContractProperties.Blend.material(material.transparency());
                    for (int index = 0; index < buffers.length; index++) {
                        // The fallback goes in first, so slots the pipeline leaves untouched
                        // capture the material default instead of stale state.
                        fallback.apply(index);
                    }
                    PipelineContext.getInstance().applyBlendMode(
                            nativeRole(role),
                            Arrays.stream(buffers).mapToObj(Attachment::fromColorIndex).toList());
                    ContractProperties.Blend[] captured = new ContractProperties.Blend[buffers.length];
                    for (int index = 0; index < buffers.length; index++) {
                        captured[index] = ContractProperties.Blend.capture(index);
                    }
                    return captured;
                });
        for (int slot = 0; slot < modes.length; slot++) {
            modes[slot].apply(slot);
        }
    }

    @Override
    GuestProgramHandle createProgram(GuestRole role) {
        // The role is unused; each call wraps a new ShaderProgram whose id becomes the handle id.
        return new PipelineProgram();
    }

    @Override
    void bindResources(GuestRole role, GuestProgramHandle program, GuestDraw draw, float alphaReference) {
        PipelineContext pipeline = PipelineContext.getInstance();
        int entity = pipeline.currentEntityId;
        int block = pipeline.dynamicBlockEntityId;
        int item = pipeline.currentRenderedItemId;
        float[] color = pipeline.currentEntityColor;
        ResourceLocation key = pipeline.currentEntityKey;
        float alpha = pipeline.currentAlphaTestReference;
        // A null draw gives both tags as 0, which maps to entity id 0, block entity id -1 and item
        // id -1 below.
        int tag = draw == null ? 0 : draw.tag(this);
        int itemTag = draw == null ? 0 : draw.itemTag(this);
        // The pipeline's per-draw globals are overwritten with this draw's values only while
        // bindProgramResources uploads them; the finally block restores every saved value even
        // when binding throws.
        pipeline.currentEntityId = TaggedEnvironment.isEntity(tag) ? TaggedEnvironment.id(tag) : 0;
        pipeline.dynamicBlockEntityId = TaggedEnvironment.kind(tag) == TaggedEnvironment.BLOCK_ENTITY
                ? TaggedEnvironment.id(tag) : -1;
        if (TaggedEnvironment.kind(itemTag) == 4) {
            pipeline.dynamicBlockEntityId = 1;
        }
        // An item tag of 0 means no item and maps to -1; any other tag supplies its id.
        pipeline.currentRenderedItemId = itemTag == 0 ? -1 : TaggedEnvironment.id(itemTag);
        pipeline.currentEntityColor = NO_ENTITY_COLOR;
        pipeline.currentEntityKey = draw == null ? null : draw.entityKey();
        // NaN keeps the pipeline's current alpha test reference.
        if (!Float.isNaN(alphaReference)) {
            pipeline.currentAlphaTestReference = alphaReference;
        }
        try {
            // The cast requires a handle made by createProgram on this class.
            pipeline.bindProgramResources(nativeRole(role), ((PipelineProgram) program).program);
        } finally {
            pipeline.currentEntityId = entity;
            pipeline.dynamicBlockEntityId = block;
            pipeline.currentRenderedItemId = item;
            pipeline.currentEntityColor = color;
            pipeline.currentEntityKey = key;
            pipeline.currentAlphaTestReference = alpha;
        }
    }

    @Override
    Iterable<Integer> storageBindings() {
        return PipelineContext.getInstance().shaderStorageBuffers.bindingIndices();
    }

    @Override
    int storageHandle(int binding) {
        return PipelineContext.getInstance().shaderStorageBuffers.glBufferId(binding);
    }

    @Override
    void restoreStorage() {
        // Rebinds the pipeline's own storage buffers at their binding indices after guest code has
        // bound others.
        PipelineContext.getInstance().shaderStorageBuffers.bind();
    }

    @Override
    List<String> sourceCandidates(GuestShaderPack pack, String program) throws IOException {
        // Dimension-specific aliases come first in insertion order and the root path last; the
        // LinkedHashSet keeps only the first position of a duplicate, so an alias equal to the
        // root path appears once.
        ShaderPackLayout layout = ShaderPackLayout.detect(new PackSource(pack));
        LinkedHashSet<String> result = new LinkedHashSet<>(layout.dimensionSourceBaseAliases(dimension, program));
        result.add(layout.rootPath(program));
        return List.copyOf(result);
    }

    @Override
    String preprocess(GuestShaderPack pack, String path, ContractProgram program, int type) throws IOException {
        // The scope holds the plan and source name for the whole preprocessing call and is closed
        // by try-with-resources even when preprocessing throws.
        try (DeferredReplayCompilation.Scope scope =
                     DeferredReplayCompilation.enter(plan, program.sourceName)) {
            return ShaderPreprocessor.processShaderSource(
                    new PackSource(pack),
                    path,
                    properties.options(),
                    nativeRole(program.nativePass()),
                    type,
                    program.sourceName,
                    properties.packDirectives());
        }
    }

    @Override
    Properties contractProperties(GuestShaderPack pack) throws IOException {
        PackSource source = new PackSource(pack);
        ShaderPackLayout layout = ShaderPackLayout.detect(source);
        StringBuilder text = new StringBuilder();
        // Writes the active lines of the pack's colorwheel.properties, under the current pack
        // options, into text, starting from an empty set on each call; Properties.load then parses
        // that text.
        ShaderPropertiesPreprocessor.appendActiveProperties(
                source,
                layout,
                layout.rootPath("colorwheel.properties"),
                properties.options(),
                text,
                new HashSet<>());
        Properties result = new Properties();
        result.load(new StringReader(text.toString()));
        return result;
    }

    private record BlendKey(GuestRole role, Transparency transparency) {
    }

    private static final class PipelineProgram extends GuestProgramHandle {
        private final ShaderProgram program;

        private PipelineProgram() {
            this(new ShaderProgram("CrankShaft guest"));
        }

        private PipelineProgram(ShaderProgram program) {
            super(program.getId());
            this.program = program;
        }
    }

    /**
     * Delegates each ShaderPack call to the guest pack; close does nothing, so the guest pack
     * stays open and remains the caller's to close.
     */
    private record PackSource(GuestShaderPack source) implements ShaderPack {
        @Override
        public String getName() {
            return source.getName();
        }

        @Override
        public InputStream getResourceAsStream(String path) throws IOException {
            return source.getResourceAsStream(path);
        }

        @Override
        public boolean hasResource(String path) {
            return source.hasResource(path);
        }

        @Override
        public void close() {
        }
    }
}
