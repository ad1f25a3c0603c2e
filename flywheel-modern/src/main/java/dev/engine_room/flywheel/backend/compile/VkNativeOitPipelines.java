/*
 * Builds and caches Vulkan-native variants of render pipelines for order-independent transparency
 * producers. Each variant runs either inside a fused subpass that reads earlier attachments
 * locally, or in a separate pass with its own attachment formats. Contexts are keyed by variant,
 * local-read flag and compatibility, and each holds compiled results per base pipeline; prepare
 * compiles on first request, with NativeSource supplying rewritten GLSL. During replay, bindPass
 * or subpassContext picks a context, select records the chosen compiled pipeline on the scope, and
 * pushDescriptors pushes that pipeline's engine resources when its backend pipeline is bound.
 * reset closes every compiled pipeline and cached include, and it is refused while a scope is
 * active.
 */
package dev.engine_room.flywheel.backend.compile;

import static org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
import static org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_INPUT_ATTACHMENT;
import static org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER;
import static org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_GENERAL;
import static org.lwjgl.vulkan.VK10.VK_NULL_HANDLE;
import static org.lwjgl.vulkan.VK10.VK_PIPELINE_BIND_POINT_GRAPHICS;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.backend.vk.buffer.VkBuffer;
import dev.engine_room.flywheel.backend.vk.descriptor.VkDescriptorHeap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/**
 * Creates native Vulkan subpass and separate-pass producer variants derived from
 * the canonical pipelines.
 */
public final class VkNativeOitPipelines {

    /**
     * Binding numbers in the pushed descriptor set; the depth-range slot is also reused for the
     * utility input attachment in engineBindings.
     */
    private static final int DEPTH_RANGE = 78;
    private static final int BLUE_NOISE = 79;

    /**
     * Four consecutive slots shared by the coefficient images, the MLAB buffers and the A-buffer
     * buffers; the descriptor type given in engineBindings decides what fills each slot.
     */
    private static final int OIT_SLOT_0 = 88;
    private static final int OIT_SLOT_1 = OIT_SLOT_0 + 1;
    private static final int OIT_SLOT_2 = OIT_SLOT_0 + 2;
    private static final int OIT_SLOT_3 = OIT_SLOT_0 + 3;
    /**
     * Shader name that replaces a utility shader's own sampler uniform, bound as an input
     * attachment.
     */
    private static final String UTILITY_INPUT = "_flw_nativeUtilityInput";

    /**
     * Plain HashMap filled only through context(), whose callers all assert the render thread
     * first.
     */
    private static final Map<ContextKey, PreparedContext> CONTEXTS = new HashMap<>();
    /**
     * Shared by every NativeSource, so each include is read once until reset closes and clears it.
     */
    private static final Map<Identifier, ShaderSource.CachedIncludeSource> INCLUDES = new ConcurrentHashMap<>();

    private VkNativeOitPipelines() {
    }

    /**
     * Fused subpass: the compatibility comes from the owning pass, so the variant matches that
     * render pass and subpass.
     */
    static PreparedContext subpassContext(NativeOitScope scope) {
        RenderSystem.assertOnRenderThread();
        return context(scope.variant, scope.localRead(), scope.owner.compatibility());
    }

    /**
     * Binds the exact color/depth-stencil formats of a separate OIT pass before
     * its replayed draw selects the corresponding native variant.
     */
    public static void bindPass(List<@Nullable GpuTextureView> colors, GpuTextureView depth) {
        RenderSystem.assertOnRenderThread();
        // Separate passes are valid only in an active scope that has no fused owner.
        NativeOitScope scope = Objects.requireNonNull(NativeOitScope.active(),
                "Separate native Vulkan pass outside a producer scope");
        if (scope.owner != null) throw new IllegalStateException("Separate native Vulkan pass inside a fused subpass");
        // Null colour views stay as null entries so attachment indices remain aligned;
        // separateCompatibility turns them into null targets.
        List<@Nullable GpuFormat> formats = new ArrayList<>(colors.size());
        for (GpuTextureView view : colors)
            formats.add(view == null ? null : view.texture().getFormat());
        scope.context = context(scope.variant, false, separateCompatibility(
                scope.variant, formats, VulkanConst.toVk(depth.texture().getFormat())));
        // Clears the previous selection so pushDescriptors pushes nothing until select runs for
        // this pass.
        scope.selected = null;
    }

    /**
     * Selects the variant prepared for the base pipeline inside the current scope.
     * Outside a fused subpass, non-producers return null.
     */
    static @Nullable CompiledRenderPipeline select(NativeOitScope scope, RenderPipeline base) {
        // Inside a fused subpass every pipeline, producer or not, gets a variant, since it must
        // match the subpass; non-producers are compiled as ORIGINAL.
        if (scope.owner == null) {
            if (!NativeOitProducers.isProducer(base.getShaderDefines())) return null;
            if (scope.context == null) throw new IllegalStateException("Native Vulkan producer selected outside its pass: " + base);
        }
        PreparedPipeline selected = prepare(base, scope.context);
        // Reports to the scope whether the chosen producer defines OIT_ADDITIVE.
        NativeOitScope.selected(selected.additive);
        scope.selected = selected.compiled;
        // The frontend pipeline is returned to the caller, while the full compiled result stays on
        // the scope for pushDescriptors.
        return selected.compiled.frontend();
    }

    /**
     * Builds a wavelet producer variant before replay selects it.
     */
    public static void precompileWavelet(
            RenderPipeline base, OitMode mode, boolean emission,
            boolean localRead, VkNativePipelineCompiler.Compatibility compatibility
    ) {
        RenderSystem.assertOnRenderThread();
        prepare(base, context(NativeOitProducers.Variant.wavelet(mode, emission), localRead,
                compatibility));
    }

    /**
     * Builds OIT (Order Independent Transparency) Insert producer variants before the selector chooses them.
     */
    public static void precompileInsert(
            RenderPipeline base, OitInsertMode mode,
            VkNativePipelineCompiler.Compatibility compatibility
    ) {
        RenderSystem.assertOnRenderThread();
        prepare(base, context(NativeOitProducers.Variant.insert(mode), false, compatibility));
    }

    public static void precompileSeparate(RenderPipeline base, OitMode mode, boolean emission,
                                   @Nullable OitInsertMode insert, int depthFormat) {
        RenderSystem.assertOnRenderThread();
        // An insert mode takes precedence, and mode and emission are then ignored.
        var variant = insert != null
                ? NativeOitProducers.Variant.insert(insert)
                : NativeOitProducers.Variant.wavelet(mode, emission);
        // Colour attachment formats per variant; insert variants have no colour attachments. These
        // counts match the expected outputs in pipelineColors, so the check there cannot fail for
        // these targets.
        List<@Nullable GpuFormat> colors = switch (variant) {
            case DEPTH -> List.of(OitFramebuffer.DEPTH_BOUNDS_FORMAT);
            case COEFFICIENTS -> Collections.nCopies(4, OitFramebuffer.COEFFICIENTS_FORMAT);
            case ACCUMULATE, EMISSION -> List.of(OitFramebuffer.ACCUMULATE_FORMAT);
            case KBUFFER, MLAB, ABUFFER, ORIGINAL -> List.of();
        };
        prepare(base, context(variant, false, separateCompatibility(
                variant, colors, depthFormat)));
    }

    private static VkNativePipelineCompiler.Compatibility separateCompatibility(
            NativeOitProducers.Variant variant, List<@Nullable GpuFormat> colors, int depthFormat
    ) {
        // Insert variants get no blend; DEPTH takes the MAX of depth bounds, and the other wavelet
        // variants add contributions together.
        Optional<BlendFunction> blend = variant.insert != null ? Optional.empty()
                : Optional.of(variant == NativeOitProducers.Variant.DEPTH
                        ? BlendFunction.MAX : BlendFunction.ADDITIVE);
        List<@Nullable ColorTargetState> targets = new ArrayList<>(colors.size());
        // Write mask 15 enables all four RGBA channels.
        for (GpuFormat format : colors)
            targets.add(format == null ? null
                    : new ColorTargetState(blend, format, 15));
        // A separate pass carries no render pass handle and uses subpass 0.
        return new VkNativePipelineCompiler.Compatibility(
                VK_NULL_HANDLE, 0, depthFormat, targets);
    }

    private static PreparedContext context(
            NativeOitProducers.Variant variant, boolean localRead,
            VkNativePipelineCompiler.Compatibility compatibility
    ) {
        // One context per distinct key; PreparedContext::new receives the key itself.
        return CONTEXTS.computeIfAbsent(new ContextKey(
                variant, localRead, compatibility), PreparedContext::new);
    }

    private static PreparedPipeline prepare(RenderPipeline base, PreparedContext context) {
        // Looked up by base pipeline identity, so each base compiles once per context.
        PreparedPipeline cached = context.pipelines.get(base);
        if (cached != null)
            return cached;
        boolean producer = NativeOitProducers.isProducer(base.getShaderDefines());
        // A non-producer compiles as ORIGINAL whatever variant the context was built for.
        var variant = producer ? context.key.variant : NativeOitProducers.Variant.ORIGINAL;
        if (producer) variant.requireStage(base);
        var compatibility = context.key.compatibility;
        // Keeps the context's render pass, subpass and depth format but replaces the colour
        // targets with ones fitted to this base pipeline.
        var exact = new VkNativePipelineCompiler.Compatibility(
                compatibility.renderPass(), compatibility.subpass(), compatibility.depthFormat(),
                pipelineColors(base, variant, compatibility.colorTargets())
        );
        var utility = utility(base);
        var adapted = new AdaptedPipeline(
                base, variant, exact, utility
        );
        // The compiler is closed after compiling; the compiled pipeline outlives it and is closed
        // in reset.
        try (var compiler = new VkNativeFrontendCompiler()) {
            var compiled = compiler.compile(adapted, new NativeSource(
                            variant, context.key.localRead, utility),
                    engineBindings(context.key.localRead), exact);
            // Only a producer that defines OIT_ADDITIVE is marked additive.
            var selected = new PreparedPipeline(compiled,
                    producer && NativeOitProducers.defined(
                            base.getShaderDefines(), "OIT_ADDITIVE"));
            // Cached only after a successful compile, so a thrown failure is retried on the next
            // request.
            context.pipelines.put(base, selected);
            return selected;
        }
    }

    private static List<ColorTargetState> pipelineColors(
            RenderPipeline base, NativeOitProducers.Variant variant, List<ColorTargetState> targets) {
        var nativeColors = base.getColorTargetStates();
        var result = new ArrayList<ColorTargetState>(targets.size());
        // Number of leading targets the pipeline actually writes. For ORIGINAL, native masks [15,
        // 0, 0] trim to 1; a zero mask between written targets is not trimmed.
        int expected = switch (variant) {
            case DEPTH, ACCUMULATE, EMISSION -> 1;
            case COEFFICIENTS -> 4;
            case KBUFFER, MLAB, ABUFFER -> 0;
            // Trailing targets with a zero write mask (a depth blit's unwritten colour) are no outputs.
            case ORIGINAL -> {
                int written = nativeColors.size();
                while (written > 0 && nativeColors.get(written - 1).writeMask() == 0) {
                    written--;
                }
                yield written;
            }
        };
        // Fails when the pipeline writes more colour outputs than the pass provides.
        if (expected > targets.size())
            throw new IllegalStateException("Native producer has more outputs than its subpass: " + base);
        for (int i = 0; i < targets.size(); i++) {
            var target = targets.get(i);
            if (target == null) {
                result.add(null);
                continue;
            }
            // Targets past the expected count get mask 0 and no blend, so they are left untouched.
            // For example, DEPTH in a four-target pass writes only index 0. Producers take blend
            // and mask from the pass target, ORIGINAL from its own state, and the format always
            // comes from the pass.
            var state = i >= expected ? null
                    : variant == NativeOitProducers.Variant.ORIGINAL ? nativeColors.get(i) : target;
            result.add(new ColorTargetState(
                    state == null ? Optional.empty() : state.blendFunction(),
                    target.format(), state == null ? 0 :
                    state.writeMask()));
        }
        return result;
    }

    private static List<BindGroupLayout> layouts(
            RenderPipeline base, NativeOitProducers.Variant variant, Utility utility) {
        // The predicate picks the producer's native reads, and the utility sampler unless utility
        // is NONE, from the names handed to NativeOitProducers.layouts.
        boolean producer = variant != NativeOitProducers.Variant.ORIGINAL;
        return NativeOitProducers.layouts(
                base, name -> producer && NativeOitProducers.NATIVE_READS.contains(name)
                        || utility != Utility.NONE && utility.sampler.equals(name), producer);
    }

    private static Map<String, VkNativePipelineCompiler.EngineBinding> engineBindings(boolean localRead) {
        // Local reads use input attachments; otherwise the same reads are combined image samplers.
        // Blue noise is always sampled.
        int read = localRead ? VK_DESCRIPTOR_TYPE_INPUT_ATTACHMENT : VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
        int sampler = VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
        int storage = VK_DESCRIPTOR_TYPE_STORAGE_BUFFER;
        // Names from different families reuse the same OIT slots, and pushDescriptors picks a
        // resource by binding number and descriptor type, not by name.
        return Map.ofEntries(
                binding("_flw_depthRange", DEPTH_RANGE, read),
                binding("_flw_blueNoise", BLUE_NOISE, sampler),
                binding("_flw_coefficients0", OIT_SLOT_0, read),
                binding("_flw_coefficients1", OIT_SLOT_1, read),
                binding("_flw_coefficients2", OIT_SLOT_2, read),
                binding("_flw_coefficients3", OIT_SLOT_3, read),
                binding("_FlwMlabCount", OIT_SLOT_0, storage),
                binding("_FlwMlabData", OIT_SLOT_1, storage),
                binding("_FlwMlabUniforms", OIT_SLOT_2, VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER),
                binding("_FlwAbufHead", OIT_SLOT_0, storage),
                binding("_FlwAbufNodes", OIT_SLOT_1, storage),
                binding("_FlwAbufCounter", OIT_SLOT_3, storage),
                binding(UTILITY_INPUT, DEPTH_RANGE, VK_DESCRIPTOR_TYPE_INPUT_ATTACHMENT)
        );
    }

    private static Map.Entry<String, VkNativePipelineCompiler.EngineBinding> binding(
            String name, int binding, int type) {
        return Map.entry(name, new VkNativePipelineCompiler.EngineBinding(binding, type));
    }

    /**
     * Does nothing unless the scope's selected compiled pipeline is the one being bound, so other
     * pipelines bound in the pass push nothing.
     */
    public static void pushDescriptors(VkCommandBuffer commandBuffer, VulkanRenderPipeline pipeline) {
        NativeOitScope scope = NativeOitScope.active();
        if (scope == null || scope.selected == null || scope.selected.backend() != pipeline) return;
        List<VkNativePipelineCompiler.EngineResource> resources = scope.selected.engineResources();
        if (resources.isEmpty()) return;
        try (var stack = MemoryStack.stackPush()) {
            // Stack-allocated structs stay valid until the stack pops, after the push command has
            // been recorded.
            var writes = VkWriteDescriptorSet.calloc(resources.size(), stack);
            for (int i = 0; i < resources.size(); i++) {
                VkNativePipelineCompiler.EngineResource resource = resources.get(i);
                var write = writes.get(i).sType$Default()
                        .dstBinding(resource.binding()).descriptorCount(1)
                        .descriptorType(resource.descriptorType());
                // Input attachments come from the fused owner's input views, so this path requires
                // a non-null owner.
                if (resource.descriptorType() == VK_DESCRIPTOR_TYPE_INPUT_ATTACHMENT) {
                    write.pImageInfo(VkDescriptorImageInfo.calloc(1, stack)
                            .imageView(VkContext.imageView(scope.owner.inputViews()[resource.inputAttachmentIndex()]))
                            .imageLayout(VK_IMAGE_LAYOUT_GENERAL));
                } else if (resource.descriptorType() == VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER) {
                    GpuTextureView view;
                    long sampler;
                    // Blue noise uses the frame's noise sampler. Other samplers read depth bounds
                    // or a coefficient view; for example, binding 90 gives coefficientsView(2).
                    if (resource.binding() == BLUE_NOISE) {
                        view = scope.frame.blueNoiseView();
                        sampler = VkContext.sampler(scope.frame.noiseSampler());
                    } else {
                        view = resource.binding() == DEPTH_RANGE
                                ? scope.framebuffer.depthBoundsView()
                                : scope.framebuffer.coefficientsView(resource.binding() - OIT_SLOT_0);
                        sampler = VkContext.sampler(scope.frame.oitSampler());
                    }
                    write.pImageInfo(VkDescriptorImageInfo.calloc(1, stack)
                            .imageView(VkContext.imageView(view)).sampler(sampler)
                            .imageLayout(VK_IMAGE_LAYOUT_GENERAL));
                } else {
                    // Slot to buffer: for example, _FlwMlabUniforms at slot 2 gets the UBO, and
                    // _FlwAbufCounter at slot 3 gets the counter. Each buffer is bound over its
                    // full size.
                    VkBuffer buffer = switch (resource.binding()) {
                        case OIT_SLOT_0 -> scope.storage.heads();
                        case OIT_SLOT_1 -> scope.storage.fragments();
                        case OIT_SLOT_2 -> scope.storage.ubo();
                        case OIT_SLOT_3 -> scope.storage.counter();
                        default -> throw new IllegalStateException(
                                "Unknown native engine buffer " + resource.name());
                    };
                    write.pBufferInfo(VkDescriptorBufferInfo.calloc(1, stack)
                            .buffer(buffer.vkBuffer()).offset(0L).range(buffer.sizeBytes()));
                }
            }
            // Pushed to set 0 of the selected pipeline's layout.
            KHRPushDescriptor.vkCmdPushDescriptorSetKHR(commandBuffer,
                    VK_PIPELINE_BIND_POINT_GRAPHICS, scope.selected.pipelineLayout(), 0, writes);
        }
        // Runs after every push.
        VkDescriptorHeap.notifyForeignBind();
    }

    /**
     * Forbidden during replay, because the scope holds compiled pipelines that this method closes.
     */
    public static void reset() {
        RenderSystem.assertOnRenderThread();
        if (NativeOitScope.active() != null)
            throw new IllegalStateException("Cannot reset native Vulkan variants during replay");
        // Every compiled pipeline is closed before the maps are cleared, so none is dropped
        // unclosed.
        CONTEXTS.values()
                .forEach(context -> context.pipelines.values().forEach(pipeline -> pipeline.compiled.close()));
        CONTEXTS.clear();
        NativeOitProducers.reset();
        INCLUDES.values().forEach(ShaderSource.CachedIncludeSource::close);
        INCLUDES.clear();
    }

    /**
     * The depth blits read their source through InSampler, and the depth-bounds cull reads through
     * DepthBoundsSampler; these become subpass inputs.
     */
    private static Utility utility(RenderPipeline base) {
        if (base == RenderPipelines.BLIT_DEPTH_BOUNDS || base == RenderPipelines.BLIT_DEPTH
                || base == RenderPipelines.BLIT_DEPTH_DURING_DEPTH_BOUNDS)
            return Utility.IN_SAMPLER;
        return base == RenderPipelines.OIT_DEPTH_BOUNDS_CULL ? Utility.DEPTH_BOUNDS : Utility.NONE;
    }

    /**
     * Supplies shader text for one variant, local-read setting and utility, with includes resolved
     * through the shared INCLUDES cache.
     */
    private static final class NativeSource implements ShaderSource {
        private static final Function<Identifier, ShaderSource.CachedIncludeSource> INCLUDE_LOADER =
                NativeSource::loadInclude;

        private final NativeOitProducers.Variant variant;
        private final boolean localRead;
        private final Utility utility;

        private NativeSource(NativeOitProducers.Variant variant, boolean localRead, Utility utility) {
            this.variant = variant;
            this.localRead = localRead;
            this.utility = utility;
        }

        /**
         * A producer fragment is assembled entirely by NativeOitProducers. Other stages, and
         * ORIGINAL fragments, use the raw source with an optional utility rewrite.
         */
        @Override
        public String getShader(Identifier id, ShaderType type) {
            var compilation = new Compilation();
            compilation.version(ShaderAssembly.glslVersion());
            if (type == ShaderType.FRAGMENT && variant != NativeOitProducers.Variant.ORIGINAL) {
                NativeOitProducers.assembleFragment(compilation, variant, localRead, false, id);
                return compilation.assembledSource();
            }
            String raw = NativeOitProducers.rawShader(id, type);
            if (type == ShaderType.FRAGMENT && utility != Utility.NONE) {
                String declaration = "uniform sampler2D " + utility.sampler + ";";
                // Requires the exact declaration text, so a changed shader fails loudly instead of
                // compiling with a stray sampler.
                if (!raw.contains(declaration))
                    throw new IllegalStateException("Native input utility shader changed: " + id);
                raw = raw.replace(declaration, "");
                // The sampler is renamed to the input attachment, and texture and texelFetch calls
                // on it become subpassLoad, which drops the coordinates and lod.
                compilation.define(utility.sampler, UTILITY_INPUT);
                compilation.define("texture(nativeTexture, nativeUv)", "subpassLoad(nativeTexture)");
                compilation.define("texelFetch(nativeTexture, nativePixel, nativeLod)", "subpassLoad(nativeTexture)");
                // Declares the input at attachment index 0, set 0, binding 14, replacing the
                // removed sampler uniform.
                compilation.appendComponent(new ShaderAssembly.RawSource(
                        "native_utility_input",
                        "layout(input_attachment_index = 0, set = 0, binding = 14) uniform subpassInput "
                                + UTILITY_INPUT + ";"));
            }
            compilation.appendComponent(new ShaderAssembly.RawSource(
                    id.toString(), raw));
            return compilation.assembledSource();
        }

        @Override
        public ShaderSource.CachedIncludeSource getInclude(Identifier id) {
            // Loaded at most once per id across all sources until reset.
            return INCLUDES.computeIfAbsent(id, INCLUDE_LOADER);
        }

        private static ShaderSource.CachedIncludeSource loadInclude(Identifier id) {
            // A missing resource throws from orElseThrow and is caught as a RuntimeException, so
            // every failure becomes an error include rather than an exception.
            try (InputStream stream = Minecraft.getInstance().getResourceManager()
                    .getResource(id.withPrefix("shaders/include/")).orElseThrow().open()) {
                return ShaderSource.CachedIncludeSource.create(id,
                        new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException failure) {
                return ShaderSource.CachedIncludeSource.createError(
                        "Could not read native Vulkan shader include " + id + ": " + failure.getMessage());
            }
        }

        /**
         * Nothing to release here; cached includes belong to INCLUDES and are closed by reset.
         */
        @Override
        public void close() {
        }
    }

    /**
     * Copies the base pipeline but gives it a variant-specific location, engine-adjusted bind
     * group layouts and the fitted colour targets.
     */
    private static final class AdaptedPipeline extends RenderPipeline {
        private AdaptedPipeline(RenderPipeline base, NativeOitProducers.Variant variant,
                                VkNativePipelineCompiler.Compatibility compatibility, Utility utility) {
            super(NativeOitProducers.location(
                            "native_oit_vk", variant, base), base.getShaders(), base.getShaderDefines(),
                    VkNativeOitPipelines.layouts(base, variant, utility),
                    compatibility.colorTargets().toArray(ColorTargetState[]::new),
                    base.getDepthStencilState(), base.getPolygonMode(),
                    base.isCull(), base.getVertexFormatBindings().toArray(VertexFormat[]::new),
                    base.getPrimitiveTopology(), base.pushConstantSize(), base.getSortKey());
        }
    }

    /**
     * Equal variant, local-read flag and compatibility share a single context and its cached
     * pipelines.
     */
    private record ContextKey(
            NativeOitProducers.Variant variant, boolean localRead,
            VkNativePipelineCompiler.Compatibility compatibility
    ) {
    }

    /**
     * Maps base pipelines by identity to their compiled variant for one key.
     */
    static final class PreparedContext {
        private final ContextKey key;
        private final Map<RenderPipeline, PreparedPipeline> pipelines = new IdentityHashMap<>();

        private PreparedContext(ContextKey key) {
            this.key = key;
        }
    }

    /**
     * Pairs a compiled pipeline with the additive flag that select reports to the scope.
     */
    private record PreparedPipeline(VkNativeFrontendCompiler.CompiledPipeline compiled, boolean additive) {
    }

    /**
     * The sampler name that a utility shader declares and that is rewritten into a subpass input;
     * NONE means no rewrite.
     */
    private enum Utility {
        NONE(""), IN_SAMPLER("InSampler"), DEPTH_BOUNDS("DepthBoundsSampler");

        private final String sampler;

        Utility(String sampler) {
            this.sampler = sampler;
        }
    }
}
