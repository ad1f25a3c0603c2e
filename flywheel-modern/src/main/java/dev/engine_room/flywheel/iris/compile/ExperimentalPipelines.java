/*
 * Builds, caches and hands out compiled guest render programs for the active Iris rendering
 * pipeline, one per distinct combination of pack role, material state, instance type, render
 * phase, terrain setup and OIT pass. The static get and terrain entry points first compare the
 * current pipeline with owner and drop every cached program when it has changed, then build a Key
 * and create a Program on a cache miss. A Program's constructor resolves the pack source, builds
 * and preprocesses its shader stages, discovers their resource layout, wires uniforms, samplers
 * and storage buffers, plans color attachments, derives blend state, and creates the shader and
 * pipeline. Callers open a pass, then call bind (and crumblingTexture when needed) before drawing,
 * because the registered suppliers read the fields those calls set.
 */
package dev.engine_room.flywheel.iris.compile;

import com.google.common.collect.ImmutableSet;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.opengl.GlConst;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.DepthTest;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.backend.NoiseTextures;
import dev.engine_room.flywheel.backend.compile.NativeShaderPreprocessor;
import dev.engine_room.flywheel.backend.engine.CrumblingPipelines;
import dev.engine_room.flywheel.backend.engine.indirect.InstanceTypeIds;
import dev.engine_room.flywheel.backend.engine.instancing.InstancingPipeline;
import dev.engine_room.flywheel.backend.engine.terrain.GuestTerrainGate;
import dev.engine_room.flywheel.backend.engine.terrain.TerrainVertexFormat;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.FramebufferDescription;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.GraphicsShader;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.blending.AlphaTests;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.blending.BufferBlendInformation;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.WorldShaderTransformer;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.targets.RenderFramebuffer;
import net.irisshaders.iris.targets.WorldRenderTargets;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;
import net.minecraft.client.Minecraft;

import org.joml.Vector2i;
import org.joml.Vector3f;
import org.joml.Vector3i;
import org.lwjgl.util.shaderc.Shaderc;

/**
 * Assembles and owns guest program variants for the current Iris pack.
 */
public final class ExperimentalPipelines {
    /**
     * Per-vertex attributes for non-terrain programs; Program attaches this format at vertex
     * binding 0 because it is the first entry of FORMATS.
     */
    private static final VertexFormat VERTICES = VertexFormat.builder(0)
            .addAttribute("_flw_aPosition", GpuFormat.RGB32_FLOAT).addAttribute("_flw_aColor", GpuFormat.RGBA8_UNORM)
            .addAttribute("_flw_aTexCoord", GpuFormat.RG32_FLOAT).addAttribute("_flw_aOverlay", GpuFormat.RG16_SINT)
            .addAttribute("_flw_aLight", GpuFormat.RG16_UINT).addAttribute("_flw_aNormal", 4, GpuFormat.RGB8_SNORM)
            .build();
    /**
     * Extra per-vertex attributes that non-terrain programs read from vertex binding 1.
     */
    private static final VertexFormat EXTRAS = VertexFormat.builder(0)
            .addAttribute("_flw_aIrisEntity", GpuFormat.RG16_SINT).addAttribute("_flw_aMidTexCoord", GpuFormat.RG32_FLOAT)
            .addAttribute("_flw_aTangent", GpuFormat.RGBA8_SNORM).addAttribute("_flw_aMidBlock", GpuFormat.RGBA8_SNORM)
            .addAttribute("_flw_aFaceNormal", GpuFormat.RGBA8_SNORM).build();
    /**
     * Order matters: the first format becomes binding 0, and the whole list is used for attribute
     * discovery and for choosing the fallback vertex binding.
     */
    private static final List<VertexFormat> FORMATS = List.of(VERTICES, EXTRAS);
    /**
     * Default material used only to build terrain keys, so terrain keys take their transparency,
     * depth test, write mask, culling and offset flags from its defaults.
     */
    private static final Material TERRAIN_MATERIAL = SimpleMaterial.builder().build();
    /**
     * Program cache keyed by full render state; entries stay until release closes and removes them
     * all.
     */
    private static final Map<Key, Program> PROGRAMS = new HashMap<>();
    /**
     * Pipeline the cached programs were built for; null after release, so the next lookup always
     * sees a mismatch and starts fresh.
     */
    private static IrisRenderingPipeline owner;

    private ExperimentalPipelines() {
    }

    public static Program get(PackRole role, Material material, InstanceType<?> type, boolean embedded, boolean indirect,
                              WorldRenderTargets.Phase phase) {
        // Non-OIT lookup; forwards a null pass so the key carries no OIT stage.
        return get(role, material, type, embedded, indirect, phase, null);
    }

    public static Program get(PackRole role, Material material, InstanceType<?> type, boolean embedded, boolean indirect,
                              WorldRenderTargets.Phase phase, OitPass pass) {
        // The release check must run before key(...), because key reads owner when resolving depth
        // writes.
        var pipeline = (IrisRenderingPipeline) Iris.getPipelineManager().getPipelineNullable();
        if (owner != pipeline) {
            release();
            owner = pipeline;
        }
        // Non-terrain programs have no Terrain component, so they never collide with terrain keys.
        var key = key(role, material, type, embedded, indirect, phase, null, pass);
        return PROGRAMS.computeIfAbsent(key, k -> new Program(pipeline, k));
    }

    public static Program terrain(boolean cutout, boolean translucent, boolean shadow) {
        // Non-OIT terrain lookup.
        return terrain(cutout, translucent, shadow, null);
    }

    public static Program terrain(boolean cutout, boolean translucent, boolean shadow, OitPass pass) {
        var pipeline = (IrisRenderingPipeline) Iris.getPipelineManager().getPipelineNullable();
        if (owner != pipeline) {
            release();
            owner = pipeline;
        }
        // Shadow wins over translucent: shadow=true with translucent=true yields the SHADOW phase
        // and the SHADOW role.
        var phase = shadow ? WorldRenderTargets.Phase.SHADOW : translucent ? WorldRenderTargets.Phase.TRANSLUCENT : WorldRenderTargets.Phase.OPAQUE;
        var role = shadow ? PackRole.SHADOW : translucent ? PackRole.TERRAIN_TRANSLUCENT : PackRole.TERRAIN;
        // The Terrain component includes the current terrain vertex format, so a format change
        // produces a new key and program while the old one stays cached until release.
        var key = key(role, TERRAIN_MATERIAL, null, false, false,
                phase, new Terrain(cutout, translucent, TerrainVertexFormat.current()), pass);
        return PROGRAMS.computeIfAbsent(key, k -> new Program(pipeline, k));
    }

    /**
     * GPU objects are retired through the render backend rather than closed on the spot; clearing
     * owner forces the next lookup to rebind to the live pipeline.
     */
    public static void release() {
        PROGRAMS.values().forEach(Program::close);
        PROGRAMS.clear();
        owner = null;
    }

    public static void release(IrisRenderingPipeline pipeline) {
        // Tears down the cache only when it belongs to the given pipeline, so releasing a
        // different pipeline leaves the current programs intact.
        if (owner == pipeline) release();
    }

    private static Key key(PackRole role, Material material, InstanceType<?> type, boolean embedded, boolean indirect,
                           WorldRenderTargets.Phase phase, Terrain terrain, OitPass pass) {
        // Indirect programs drop the instance type and carry the current InstanceTypeIds
        // generation instead; direct programs pass 0. A new generation therefore yields fresh
        // indirect keys, and role == DAMAGED is passed as its own flag.
        var key = ProgramKey.of(role.forMaterial(material), indirect, indirect ? null : type, material, embedded,
                role == PackRole.DAMAGED, indirect ? InstanceTypeIds.generation() : 0);
        // Adding the OIT pass after creation keeps the OIT and non-OIT variants of the same
        // program as separate keys.
        if (pass != null) key = key.withOit(pass);
        // Shadow roles never cull or use polygon offset regardless of the material, and depth
        // writes go through GuestProgramResolver with the current owner.
        return new Key(key, material.transparency(), material.depthTest(),
                GuestProgramResolver.depthWrite(owner, key, material.writeMask().depth()), material.writeMask().color(),
                !role.shadow && material.backfaceCulling(), !role.shadow && material.polygonOffset(), phase, terrain);
    }

    /**
     * Record equality covers every component, so any differing render state, phase or terrain
     * setup gets its own Program.
     */
    private record Key(
            ProgramKey program,
            Transparency transparency,
            DepthTest depthTest,
            boolean depthWrite,
            boolean colorWrite,
            boolean cull,
            boolean offset,
            WorldRenderTargets.Phase phase,
            Terrain terrain) {
    }

    /**
     * Terrain variant; its vertex format is the only vertex binding for terrain programs.
     */
    private record Terrain(boolean cutout, boolean translucent, VertexFormat format) {
    }

    /**
     * One compiled shader and pipeline plus the mutable per-draw bindings that the constructor's
     * suppliers read whenever resources are resolved.
     */
    public static final class Program {
        private final GraphicsShader shader;
        private final GraphicsPipeline pipeline;
        private final BufferUniformHolder uniforms;
        private final RenderFramebuffer framebuffer;
        private final BlendMode blend;
        private final AlphaTest alpha;
        // null when no vertex attribute reads the fallback binding
        private final GpuBuffer zeroVertices;
        private final ExperimentalOit oit;
        private final OitPass oitPass;
        /**
         * Per-draw state below starts empty or null and is filled in by bind and crumblingTexture;
         * the suppliers read whichever value is current.
         */
        private Map<String, List<GpuBufferSlice>> buffers = Map.of();
        private Map<String, Long> texels = Map.of();
        private GpuTextureView albedo;
        private GpuSampler sampler;
        private GpuTextureView crumbling;

        private Program(IrisRenderingPipeline parent, Key key) {
            var terrain = key.terrain();
            oitPass = key.program().oit();
            // An OIT pass requires OIT targets for this pipeline and role; a null result fails
            // here with NullPointerException.
            oit = oitPass == null ? null : Objects.requireNonNull(ExperimentalOit.get(parent, key.program().role().shadow));
            var formats = terrain == null ? FORMATS : List.<VertexFormat>of(terrain.format());
            ContractProgram contract = null;
            // Translucent terrain always uses the Water program, even under a shadow role;
            // otherwise the shadow role picks ShadowCutout or ShadowSolid and the terrain role
            // picks TerrainCutout or TerrainSolid.
            var nativeId = terrain == null ? key.program().role().programId : terrain.translucent() ? ProgramId.Water :
                    key.program().role().shadow ? (terrain.cutout() ? ProgramId.ShadowCutout : ProgramId.ShadowSolid) :
                            terrain.cutout() ? ProgramId.TerrainCutout : ProgramId.TerrainSolid;
            ProgramKey resolvedKey = key.program();
            ProgramSource source;
            // Non-terrain programs go through GuestProgramResolver, which may replace the key and
            // supply a contract. Terrain uses the native key and the pack's own source, and throws
            // NoSuchElementException when the pack has none.
            if (terrain == null) {
                var resolved = GuestProgramResolver.resolve(parent, resolvedKey);
                resolvedKey = resolved.program();
                contract = resolved.contract();
                source = resolved.source();
            } else {
                resolvedKey = resolvedKey.forNative();
                source = parent.resolver.resolve(nativeId).orElseThrow();
            }
            var authored = contract != null;
            var state = terrain == null ? GuestProgramResolver.state(parent, resolvedKey, contract, source) : null;
            // Terrain default alpha test: translucent uses ONE_TENTH_ALPHA, cutout HALF_ALPHA,
            // otherwise OFF. A pack directive override replaces this for terrain, while
            // non-terrain takes the resolver's state.
            var requested = terrain == null ? resolvedKey.alphaTest() :
                    terrain.translucent() ? AlphaTests.ONE_TENTH_ALPHA : terrain.cutout() ? AlphaTests.HALF_ALPHA : AlphaTests.OFF;
            alpha = terrain == null ? state.alpha() : source.getDirectives().getAlphaTestOverride().orElse(requested);
            GuestShaders.Stages sourceStages;
            if (terrain == null) {
                sourceStages = GuestShaders.build(parent, source, alpha, resolvedKey, authored,
                        oit == null ? null : oit.spec(oitPass), false);
            } else {
                // Terrain builds yield only vertex, geometry and fragment stages, so the
                // tessellation slots are filled with null.
                var stages = oit == null ? GuestTerrainShaders.build(parent, source, alpha, key.program().role().shadow)
                        : GuestTerrainShaders.buildOit(parent, source, alpha,
                        source.getDirectives().getDrawBuffers(), oit.spec(oitPass));
                sourceStages = new GuestShaders.Stages(stages.vertex(), stages.geometry(), null, null, stages.fragment());
            }
            // Vertex and fragment are always present; optional stages enter the map only when
            // built, so later steps see just the existing stages.
            var sources = new EnumMap<PatchShaderType, String>(PatchShaderType.class);
            sources.put(PatchShaderType.VERTEX, sourceStages.vertex());
            sources.put(PatchShaderType.FRAGMENT, sourceStages.fragment());
            if (sourceStages.geometry() != null) sources.put(PatchShaderType.GEOMETRY, sourceStages.geometry());
            if (sourceStages.tessControl() != null) sources.put(PatchShaderType.TESS_CONTROL, sourceStages.tessControl());
            if (sourceStages.tessEval() != null) sources.put(PatchShaderType.TESS_EVAL, sourceStages.tessEval());
            // Each stage is preprocessed under its own name, with the shaderc shader kind of its
            // stage as preprocessKind expects.
            sources.replaceAll((stage, stageSource) -> NativeShaderPreprocessor.preprocessKind(stageSource,
                    "flywheel:iris/guest/" + stage, switch (stage) {
                        case VERTEX -> Shaderc.shaderc_glsl_vertex_shader;
                        case FRAGMENT -> Shaderc.shaderc_glsl_fragment_shader;
                        case COMPUTE -> Shaderc.shaderc_glsl_compute_shader;
                        case GEOMETRY -> Shaderc.shaderc_glsl_geometry_shader;
                        case TESS_CONTROL -> Shaderc.shaderc_glsl_tess_control_shader;
                        case TESS_EVAL -> Shaderc.shaderc_glsl_tess_evaluation_shader;
                    }, Map.of()));
            // The glyph albedo patch runs on every stage after preprocessing, and only when the
            // resolved state asks for grayscale.
            if (state != null && state.grayscale()) sources.replaceAll((type, s) -> ExperimentalGlyphAlbedo.patch(s));
            // Matrices are patched before layout discovery, so the discovered layout matches the
            // patched sources actually compiled.
            var patchedSources = WorldShaderTransformer.patchMatrices(sources);
            var layout = VulkanShaderPatcher.discover(patchedSources).layout();
            uniforms = new BufferUniformHolder(layout);
            // Frame-level uniforms are shared with the parent pipeline; the dynamic uniforms use
            // per-vertex fog.
            uniforms.useFrameUniforms(parent.getFrameUniforms());
            CommonUniforms.addDynamicUniforms(uniforms, FogMode.PER_VERTEX);
            if (terrain != null) {
                // Terrain receives the camera position split into integer and fractional parts,
                // read from GuestTerrainGate on each frame update.
                uniforms.uniform3i(UniformUpdateFrequency.PER_FRAME, "_flw_sodiumCameraInt",
                        () -> new Vector3i(GuestTerrainGate.cameraIntX, GuestTerrainGate.cameraIntY, GuestTerrainGate.cameraIntZ));
                uniforms.uniform3f(UniformUpdateFrequency.PER_FRAME, "_flw_sodiumCameraFrac",
                        () -> new Vector3f(GuestTerrainGate.cameraFracX, GuestTerrainGate.cameraFracY, GuestTerrainGate.cameraFracZ));
            }
            var resources = new ProgramResources(parent.getPackSamplers(), layout);
            ((dev.engine_room.flywheel.iris.experimental.ExternalStorageBindings) (Object) resources).flywheel$externalStorage(Set.of(
                    "InstanceBuffer", "_FlwVisibleInstances",
                    "_flw_RegionInputBuf", "_flw_RegionTimeBuf", "TargetBuffer", "DrawBuffer", "MatrixBuffer",
                    "LightLut", "LightSections"));
            resources.addStorageBuffers(parent.getStorageBuffers());
            // The supplier returns the field rather than a snapshot, so the map most recently
            // stored by bind is used.
            resources.setUniformBuffers(() -> buffers);
            // Only external units 0 to 2 exist (albedo from bind, overlay texture, lightmap); any
            // other unit throws IllegalArgumentException.
            resources.setExternalBindings(unit -> switch (unit) {
                case 0 -> new SamplerHolder.TextureBinding("world/texture/0", () -> albedo, () -> GlSampler.NEAREST, () -> sampler);
                case 1 -> new SamplerHolder.TextureBinding("world/texture/1",
                        () -> Minecraft.getInstance().gameRenderer.overlayTexture().getTextureView(), () -> GlSampler.NEAREST);
                case 2 ->
                        new SamplerHolder.TextureBinding("world/texture/2", () -> Minecraft.getInstance().gameRenderer.lightmap(), () -> GlSampler.LINEAR);
                default -> throw new IllegalArgumentException("Unknown guest sampler " + unit);
            });
            // Reads whatever crumblingTexture last stored, which is null until it is called.
            resources.addDrawTextureSampler(new SamplerHolder.TextureBinding(
                    "flywheel/crumbling",
                    () -> crumbling,
                    () -> GlSampler.NEAREST
            ), false, "_flw_crumblingTex");
            // Every sampler whose type ends in BUFFER gets a texel binding looked up by descriptor
            // name in the map from bind; a missing name yields null.
            for (var descriptor : layout.descriptors()) {
                if (descriptor.kind() == ShaderResourceLayout.Kind.SAMPLER && descriptor.type().endsWith("BUFFER"))
                    resources.addTexelSampler(descriptor.name(), "flywheel/" + descriptor.name(), () -> texels.get(descriptor.name()));
            }
            // ImmutableSet.copyOf fixes the flipped-buffer set at construction time, so later
            // flips in the pipeline do not reach this program.
            var flipped = ImmutableSet.copyOf(key.program().role().shadow ? parent.getFlippedBeforeShadow() : parent.getWorldTargets().getFlippedBuffers(key.phase()));
            parent.addGbufferOrShadowSamplers(resources, resources, () -> flipped, key.program().role().shadow, true, true, true);
            if (oit != null) {
                // Only the OIT depth-range, blue-noise and coefficient samplers are bound here.
                // During the DEPTH_RANGE pass, _flw_depthRange is served the blue-noise texture
                // instead of the OIT texture.
                for (var descriptor : layout.descriptors()) if (descriptor.kind() == ShaderResourceLayout.Kind.SAMPLER &&
                        (descriptor.name().equals("_flw_depthRange") || descriptor.name().equals("_flw_blueNoise") || descriptor.name().startsWith("_flw_coefficients"))) {
                    var samplerName = descriptor.name();
                    resources.addDrawTextureSampler(new SamplerHolder.TextureBinding("flywheel/oit/" + samplerName,
                            () -> oitPass == OitPass.DEPTH_RANGE && samplerName.equals("_flw_depthRange") ?
                                    NoiseTextures.BLUE_NOISE.getTextureView() : oit.texture(samplerName), () -> GlSampler.NEAREST), false, samplerName);
                }
            }
            // Resources must be finished before the program is patched against them.
            resources.finish();
            // Terrain names gain both flags; for example cache name "x" with cutout true and
            // translucent false gives "flywheel_x_terrain_true_false".
            var name = "flywheel_" + resolvedKey.cacheName() + (terrain == null ? "" : "_terrain_" + terrain.cutout() + "_" + terrain.translucent());
            var drawBuffers = source.getDirectives().getDrawBuffers();
            // OIT replaces the pack's draw buffers with 0..n-1 for its n color targets; for
            // example three targets give [0, 1, 2].
            if (oit != null) drawBuffers = IntStream.range(0, oit.colors(oitPass).size()).toArray();
            var planBuilder = new ColorAttachmentPlan.Builder();
            planBuilder.program(name, drawBuffers, parent.getWorldTargets().getFlippedBuffers(key.phase()));
            // Attachment groups are capped by the device's color attachment limit; the group
            // containing this program is used, and having none throws.
            var plan = planBuilder.buildGroups(RenderSystem.getDevice().getDeviceInfo().limits().maxColorAttachments()).stream()
                    .filter(candidate -> candidate.programNames().contains(name)).findFirst().orElseThrow();
            var output = plan.program(name);
            var patched = TransformPatcher.patchProgram(name, patchedSources, resources, uniforms, output);
            // OIT passes render into their own targets instead of a pack framebuffer
            framebuffer = oit != null ? null : key.program().role().shadow ?
                    parent.shadowTargetsSupplier.get().createMergedFramebuffer(plan) :
                    parent.renderTargets.createMergedFramebuffer(plan, true);
            var colors = oit == null ? framebuffer.getColorViews() : oit.colors(oitPass);
            var depthView = oit == null ? framebuffer.getDepthView() : oit.depth();
            // Three cases: crumbling state, OIT depth and cull state only, or the regular
            // instancing state. The trailing withLocation and shader calls apply to whichever
            // builder the conditional picks.
            var stateBuilder = (key.program().crumbling() ?
                    CrumblingPipelines.stateBuilder(key.depthTest(), key.cull(), false) : oit != null ? // OIT passes get only their own target state below
                    RenderPipeline.builder().withDepthStencilState(InstancingPipeline.depth(key.depthTest(), false, key.offset())).withCull(key.cull()) :
                    InstancingPipeline.stateBuilder(key.transparency(), key.depthTest(),
                            oit == null && key.depthWrite(), key.colorWrite(), key.cull(), key.offset(),
                            key.program().embedded())).withLocation(ResourceUtil.rl(name))
                            .withVertexShader(ResourceUtil.rl("iris/guest"))
                            .withFragmentShader(ResourceUtil.rl("iris/guest")).withVertexBinding(0, formats.getFirst());
            if (terrain == null) stateBuilder.withVertexBinding(1, EXTRAS);
            // OIT targets are RGBA32_FLOAT; the depth-range pass blends with MAX and the other
            // passes add.
            if (oit != null) stateBuilder.withColorTargetState(new ColorTargetState(Optional.of(
                    oitPass == OitPass.DEPTH_RANGE ? BlendFunction.MAX : BlendFunction.ADDITIVE),
                    GpuFormat.RGBA32_FLOAT, 15));
            var pipelineState = stateBuilder.build();
            // OIT uses no blend override; non-terrain takes the resolver's state, and terrain
            // takes the pack directive or else the native program's default.
            var override = oit != null ? null : terrain == null ? state.blend() :
                    source.getDirectives().getBlendModeOverride().orElse(nativeId.getBlendModeOverride());
            var overrides = oit != null ? List.<BufferBlendInformation>of() : terrain == null ? state.bufferBlends() :
                    source.getDirectives().getBufferBlendOverrides();
            // Inherited blend is the first color target's blend function converted to GL
            // constants, or null when there is none.
            var pipelineBlend = pipelineState.getColorTargetStates().isEmpty() ||
                    pipelineState.getColorTargetStates().get(0).blendFunction().isEmpty() ? null :
                    pipelineState.getColorTargetStates().get(0).blendFunction().get();
            var inherited = pipelineBlend == null ? null : new BlendMode(
                    GlConst.toGl(pipelineBlend.color().sourceFactor()), GlConst.toGl(pipelineBlend.color().destFactor()),
                    GlConst.toGl(pipelineBlend.alpha().sourceFactor()), GlConst.toGl(pipelineBlend.alpha().destFactor()));
            blend = override == null ? inherited : override.blendMode();
            // One blend per draw buffer, with per-buffer overrides matched by draw buffer index;
            // for example drawBuffers [0, 2] with an override for index 2 replaces entry 1.
            var blends = new ArrayList<>(Collections.nCopies(drawBuffers.length, blend));
            for (var bufferOverride : overrides) for (var i = 0; i < drawBuffers.length; i++)
                if (drawBuffers[i] == bufferOverride.index()) blends.set(i, bufferOverride.blendMode());
            // zero-filled buffer backs attributes that read the fallback vertex binding
            GpuBuffer fallback = null;
            // The shader is created before the try so that any failure afterwards closes it, and
            // the fallback buffer if one was made, before rethrowing.
            shader = Iris.getRenderBackend().createGraphicsShader(name, patched, resources, uniforms);
            try {
                uniforms.resolveLayout(shader.getSource().layout());
                // Attributes come from the final compiled vertex source, matched against this
                // program's formats.
                var attributes = WorldShaderTransformer.attributes(shader.getSource().sources().get(PatchShaderType.VERTEX), formats);
                var tailBinding = WorldShaderTransformer.fallbackVertexBinding(formats);
                // A 32-byte direct buffer, zero-filled on allocation, is created only when some
                // attribute reads the tail fallback binding.
                fallback = attributes.stream().anyMatch(a -> a.binding() == tailBinding) ?
                        RenderSystem.getDevice().createBuffer(() -> "flywheel guest zero vertex attributes", 32, ByteBuffer.allocateDirect(32)) :
                        null;
                pipeline = shader.createPipeline(new PipelineState(new FramebufferDescription(
                        colors.stream().map(v -> v.texture().getFormat()).toList(),
                        depthView == null ? null : depthView.texture().getFormat()),
                        output.remapBlends(blends), attributes, 0, pipelineState, key.program().role().shadow, fallback, formats));
                zeroVertices = fallback;
            } catch (RuntimeException exception) {
                if (fallback != null) {
                    fallback.close();
                }
                shader.close();
                throw exception;
            }
        }

        public IrisRenderPass open() {
            // Render area is the level-0 size of the first color target, or of the depth target
            // when there are no color targets.
            var colors = oit == null ? framebuffer.getColorViews() : oit.colors(oitPass);
            var depthView = oit == null ? framebuffer.getDepthView() : oit.depth();
            var first = colors.isEmpty() ? depthView.texture() : colors.getFirst().texture();
            return Iris.getRenderBackend().createRenderPass("flywheel:iris/guest", pipeline.framebuffer(),
                    colors, depthView, new Vector2i(first.getWidth(0), first.getHeight(0)));
        }

        public void bind(IrisRenderPass pass, Map<String, List<GpuBufferSlice>> buffers, Map<String, Long> texels, GpuTextureView albedo, GpuSampler sampler) {
            // Only set-0 descriptors named in the shader's layout are kept from the given buffers;
            // texels, albedo and sampler are stored unfiltered.
            var used = new HashMap<String, List<GpuBufferSlice>>();
            for (var descriptor : shader.getSource().layout().descriptors())
                if (descriptor.set() == 0 && buffers.containsKey(descriptor.name())) used.put(descriptor.name(), buffers.get(descriptor.name()));
            this.buffers = used;
            this.texels = texels;
            this.albedo = albedo;
            this.sampler = sampler;
            // Alpha reference and blend are published to Iris's captured state before uniforms
            // update, and the pipeline is bound last. This reads the level's game time, so a level
            // must be loaded.
            CapturedRenderingState.INSTANCE.setCurrentAlphaTest(alpha.reference());
            CapturedRenderingState.INSTANCE.setBlendMode(blend);
            var mc = Minecraft.getInstance();
            uniforms.update(mc.level.getGameTime(), SystemTimeUniforms.COUNTER.getAsInt());
            pass.bindPipeline(pipeline);
        }

        public void crumblingTexture(GpuTextureView texture) {
            // Picked up by the crumbling sampler supplier the next time resources resolve.
            crumbling = texture;
        }

        private void close() {
            // Retired through the render backend rather than closed directly: the zero buffer when
            // present, then the pipeline, then the shader.
            if (zeroVertices != null) Iris.getRenderBackend().retire(((UncheckedAutoCloseable) zeroVertices)::close);
            Iris.getRenderBackend().retire(pipeline::close);
            Iris.getRenderBackend().retire(shader::close);
        }
    }
}
