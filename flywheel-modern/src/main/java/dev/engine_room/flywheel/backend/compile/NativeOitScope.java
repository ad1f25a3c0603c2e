package dev.engine_room.flywheel.backend.compile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.engine_room.flywheel.backend.engine.OitFrame;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;
import dev.engine_room.flywheel.backend.engine.indirect.VkMlabBuffers;
import dev.engine_room.flywheel.backend.engine.indirect.VkNativeOitPass;
import dev.engine_room.flywheel.backend.vk.VkContext;

import net.minecraft.client.renderer.oit.OitStage;

import org.jspecify.annotations.Nullable;

/**
 * The current native OIT replay context. Scopes cannot nest. Frontend pipeline requests inside a scope
 * are redirected to the selected variant; requests outside a scope are ordinary.
 */
public final class NativeOitScope {
    private static @Nullable NativeOitScope active;
    /**
     * Latched by selected additive pipelines; reset by {@link #beginFrame}.
     */
    private static boolean additiveSeen;
    /**
     * The producer variant this scope selects.
     */
    final NativeOitProducers.Variant variant;
    /**
     * Whether this scope targets the hybrid Vulkan engine rather than GL RenderPass descriptors.
     */
    final boolean vulkan;
    /**
     * The GL replay descriptor; null for a Vulkan subpass scope.
     */
    private final @Nullable RenderPassDescriptor descriptor;
    /**
     * The Vulkan subpass owner; null for a GL replay scope.
     */
    final @Nullable VkNativeOitPass owner;
    /**
     * The GL OIT attachment set; null for a Vulkan subpass scope.
     */
    final @Nullable OitFramebuffer framebuffer;
    /**
     * The MLAB storage buffers for this insert pass; null for every other scope.
     */
    final @Nullable VkMlabBuffers storage;
    /**
     * The engine frame resources that draw primitives bind.
     */
    final OitFrame frame;
    /**
     * Prepared Vulkan subpass context; populated by {@code run} when the scope has an owner.
     */
    VkNativeOitPipelines.@Nullable PreparedContext context;
    /**
     * Shared decision for the current Vulkan draw.
     */
    VkNativeFrontendCompiler.@Nullable CompiledPipeline selected;

    private NativeOitScope(NativeOitProducers.Variant variant, @Nullable RenderPassDescriptor descriptor,
                           @Nullable VkNativeOitPass owner, @Nullable OitFramebuffer framebuffer,
                           @Nullable VkMlabBuffers storage, OitFrame frame) {
        // Exactly one of descriptor and owner must be non-null: a GL replay supplies a descriptor,
        // a Vulkan subpass supplies an owner. Passing both or neither throws.
        if (descriptor == null == (owner == null)) {
            throw new IllegalArgumentException("A native producer replay needs exactly one engine pass");
        }
        this.variant = variant;
        // Read from the host once at construction, so a scope built before a host switch keeps
        // routing selection to the backend it was created for.
        this.vulkan = VkContext.isVulkanHost();
        this.descriptor = descriptor;
        this.owner = owner;
        this.framebuffer = framebuffer;
        this.storage = storage;
        this.frame = frame;
    }

    /**
     * Begins a wavelet replay scope on either backend and installs it for the duration of {@code draw}.
     */
    public static void runWavelet(@Nullable RenderPassDescriptor descriptor, @Nullable VkNativeOitPass owner,
                                  OitMode mode, boolean emission, OitFramebuffer framebuffer, OitFrame frame,
                                  Runnable draw) {
        run(new NativeOitScope(NativeOitProducers.Variant.wavelet(mode, emission), descriptor, owner,
            framebuffer, null, frame), draw);
    }

    /**
     * Begins an MLAB insert replay scope on either backend and installs it for the duration of {@code draw}.
     */
    public static void runInsert(@Nullable RenderPassDescriptor descriptor, @Nullable VkNativeOitPass owner,
                                 OitInsertMode mode, @Nullable VkMlabBuffers storage, OitFrame frame, Runnable draw) {
        run(new NativeOitScope(NativeOitProducers.Variant.insert(mode), descriptor, owner,
            null, storage, frame), draw);
    }

    /**
     * Must run on the render thread; the single static slot is neither synchronized nor
     * thread-local.
     */
    private static void run(NativeOitScope scope, Runnable draw) {
        RenderSystem.assertOnRenderThread();
        // Nesting is rejected instead of stacked, so an inner scope can never silently replace the
        // outer variant and leave it cleared early by the inner finally.
        if (active != null) {
            throw new IllegalStateException("Native OIT producer scopes cannot nest");
        }
        // The Vulkan subpass context is prepared before the scope is installed, so a failure here
        // leaves no active scope behind and draw never runs.
        if (scope.owner != null) {
            scope.context = VkNativeOitPipelines.subpassContext(scope);
        }
        active = scope;
        try {
            draw.run();
        } finally {
            active = null;
        }
    }

    public static @Nullable NativeOitScope active() {
        return active;
    }

    /**
     * Compiles the pipeline for the live scope, or null for ordinary rendering outside any scope.
     */
    public static @Nullable CompiledRenderPipeline select(RenderPipeline pipeline) {
        NativeOitScope scope = active;
        if (scope == null) {
            return null;
        }
        // The vulkan flag picks the selector, not the presence of an owner, so a scope is routed
        // to the backend of the host it was created on.
        return scope.vulkan ? VkNativeOitPipelines.select(scope, pipeline) : NativeOitPipelines.select(scope, pipeline);
    }

    public static void beginFrame() {
        additiveSeen = false;
    }

    public static boolean hasAdditive() {
        return additiveSeen;
    }

    /**
     * Called by pipeline selectors when an active scope chooses an additive producer.
     */
    static void selected(boolean additive) {
        // OR-latch: once any selection in the frame reports additive, later non-additive
        // selections cannot clear it; only beginFrame resets it.
        additiveSeen |= additive;
    }

    /**
     * True for a Vulkan subpass scope that is neither an insert nor an emission replay.
     */
    boolean localRead() {
        // Insert and emission replays are excluded even when they run as Vulkan subpasses; a GL
        // scope always returns false because it has no owner.
        return owner != null && variant.insert == null && variant != NativeOitProducers.Variant.EMISSION;
    }

    /**
     * @return the GL replay descriptor, or null for a Vulkan subpass scope.
     */
    public @Nullable RenderPassDescriptor descriptor() {
        return descriptor;
    }

    /**
     * @return the vanilla stage this replay performs.
     */
    public OitStage stage() {
        // Maps the producer stage onto the vanilla stage; OFF is not a replay stage, so asking for
        // the stage of such a variant throws.
        return switch (variant.nativeStage) {
            case DEPTH_RANGE -> OitStage.DEPTH_BOUNDS;
            case GENERATE_COEFFICIENTS -> OitStage.TRANSMITTANCE;
            case EVALUATE -> OitStage.ACCUMULATE;
            case OFF -> throw new IllegalStateException("Native replay without a producer stage");
        };
    }

    public OitMode mode() {
        return variant.mode;
    }

    public boolean emission() {
        return variant == NativeOitProducers.Variant.EMISSION;
    }

    public boolean vulkan() {
        return vulkan;
    }

    public @Nullable OitInsertMode insertMode() {
        return variant.insert;
    }

    public @Nullable VkNativeOitPass owner() {
        return owner;
    }

    public @Nullable OitFramebuffer framebuffer() {
        return framebuffer;
    }

    public @Nullable VkMlabBuffers storage() {
        return storage;
    }

    public OitFrame frame() {
        return frame;
    }
}
