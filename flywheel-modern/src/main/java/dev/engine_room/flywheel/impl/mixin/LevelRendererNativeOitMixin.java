/*
 * Lets the active visualization engine take over the level renderer's order-independent
 * transparency pass and replay vanilla content inside the engine's own OIT stages. When a
 * visualization manager exists, the `executeOit` hook stores the frame's chunk sections and
 * prepared features in a per-frame holder. It then asks the manager to composite, and cancels the
 * vanilla pass. During that call the engine calls back through the `NativeOitReplay` methods: a
 * prepare step builds render-pass parameters and terrain culling. Replay steps then draw terrain,
 * features, world border, weather, clouds and the water mask either through OpenGL-style render
 * passes or through Vulkan category passes.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.NativeOitScope;
import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.engine.NativeOitReplay;
import dev.engine_room.flywheel.backend.engine.OitFrame;
import dev.engine_room.flywheel.backend.engine.SodiumTerrainOitReplay;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;
import dev.engine_room.flywheel.backend.engine.indirect.VkFoldedOitReplay;
import dev.engine_room.flywheel.backend.engine.indirect.VkMlabBuffers;
import dev.engine_room.flywheel.backend.engine.indirect.VkNativeOitPass;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.impl.FlwImplXplat;
import dev.engine_room.flywheel.impl.compat.LodCompat;
import dev.engine_room.flywheel.impl.event.NativeOitLevelFrame;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Objects;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.WorldBorderRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererNativeOitMixin implements NativeOitReplay {
    @Shadow @Final
    private GameRenderer gameRenderer;

    @Shadow @Final
    private TextureManager textureManager;

    @Shadow @Final
    private OptionsRenderState optionsRenderState;

    @Shadow @Final
    private LevelRenderState levelRenderState;

    @Shadow @Final
    private CloudRenderer cloudRenderer;

    @Shadow @Final
    private WorldBorderRenderer worldBorderRenderer;

    @Shadow @Final
    private WeatherEffectRenderer weatherEffectRenderer;

    @Shadow @Final
    private LevelTargetBundle targets;

    @Shadow @Final
    private ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections;

    @Shadow
    public GpuSampler chunkLayerSampler;

    @Shadow
    protected abstract void executeOitWaterMask(FeatureRenderDispatcher.PreparedFrame preparedFrame, RenderTarget mainTarget);

    @Shadow
    protected abstract void executeDepthBoundsCull();

    /**
     * Non-null only between the start and end of an engine-owned `executeOit`. Every replay
     * callback reaches it through `flywheel$levelFrame()`, which throws outside that window.
     */
    @Unique
    private @Nullable NativeOitLevelFrame flywheel$levelFrame;
    /**
     * Bound once at construction, so each wavelet or insert replay hands the same `Runnable` to
     * `NativeOitScope`, which invokes it with the scope active.
     */
    @Unique
    private Runnable flywheel$drawStage;
    @Unique
    private Runnable flywheel$drawVulkanCategory;
    @Unique
    private VkNativeOitPass.BackendFactory flywheel$vulkanBackendFactory;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void flywheel$initializeNativeOitCallbacks(CallbackInfo ci) {
        flywheel$drawStage = this::flywheel$replayScopedStage;
        flywheel$drawVulkanCategory = this::flywheel$replayVulkanCategory;
        // Vulkan pass creation is delegated to the platform layer; `vulkanBackendFactory()`
        // returns this same reference every time.
        flywheel$vulkanBackendFactory = FlwImplXplat.INSTANCE::createNativeOitVulkanPass;
    }

    @Inject(method = "executeOit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;hasAnyWaterMask()Z", ordinal = 0), cancellable = true)
    private void flywheel$ownNativeOit(final ChunkSectionsToRender chunkSectionsToRender, final FeatureRenderDispatcher.PreparedFrame preparedFrame, CallbackInfo ci) {
        // Recorded before the manager check, so the first depth capture happens on both the
        // vanilla path and the engine path.
        LodCompat.captureTerrainDepth(1);
        var manager = VisualizationManagerImpl.get(Minecraft.getInstance().level);
        if (manager == null) {
            return;
        }
        // A second entry while a frame is active is rejected rather than overwriting the holder
        // the outer replay still reads.
        if (flywheel$levelFrame != null) {
            throw new IllegalStateException("Native OIT frames cannot nest");
        }
        flywheel$levelFrame = new NativeOitLevelFrame(chunkSectionsToRender, preparedFrame);

        try {
            // The engine calls back into this object synchronously, so `flywheel$levelFrame` must
            // already be set here. A `false` result is treated as fatal, not as a fallback to
            // vanilla.
            if (!manager.renderNativeTranslucentOit(this)) {
                throw new IllegalStateException("The active engine could not composite native Improved Transparency");
            }
            LodCompat.captureTerrainDepth(2);
        } finally {
            // Cleared even when compositing throws, so the nesting check does not reject the next
            // frame.
            flywheel$levelFrame = null;
        }

        FlwImplXplat.INSTANCE.dispatchNativeOitComplete((LevelRenderer) (Object) this);
        // Cancelling at the first `hasAnyWaterMask` call skips the vanilla water mask and OIT work
        // that follow it in `executeOit`.
        ci.cancel();
    }

    @Inject(method = "executeOit", at = @At("RETURN"))
    private void flywheel$captureNativeTerrainDepth(CallbackInfo ci) {
        LodCompat.captureTerrainDepth(2);
    }

    @Override
    public void prepareWavelet(OitFrame frame) {
        // Parameters must be built before terrain culling, because the cull reads the terrain
        // depth view from them.
        flywheel$prepareNativeParameters();
        flywheel$prepareTerrainCull(false);
    }

    @Override
    public void prepareInsert(OitFramebuffer framebuffer, OitFrame frame, boolean fused) {
        flywheel$prepareNativeParameters();
        flywheel$prepareTerrainCull(true);
        // A fused insert skips this replay. Otherwise the depth-bounds stage is replayed here
        // through the shared stage replay, using the insert framebuffer's bounds.
        if (!fused) {
            flywheel$replayStage(NativeOitLevelFrame.Replay.insertBounds(framebuffer, frame));
        }
    }

    @Override
    public void setTerrain(@Nullable SodiumTerrainOitReplay terrain) {
        flywheel$levelFrame().terrain = terrain;
    }

    @Unique
    private NativeOitLevelFrame flywheel$levelFrame() {
        return Objects.requireNonNull(flywheel$levelFrame, "Native OIT replay outside an engine-owned executeOit");
    }

    @Unique
    private void flywheel$prepareTerrainCull(boolean insert) {
        var levelFrame = flywheel$levelFrame();
        if (levelFrame.terrain != null) {
            var main = gameRenderer.mainRenderTarget();
            levelFrame.terrain.prepareCull(levelFrame.parameters().terrain().depthTextureView, main.width, main.height, insert);
        }
    }

    @Unique
    private void flywheel$prepareNativeParameters() {
        // Starts a fresh `NativeOitScope` frame before any stage replay.
        NativeOitScope.beginFrame();
        var levelFrame = flywheel$levelFrame();
        var waterMask = levelFrame.prepared.hasAnyWaterMask();
        // Clouds count as visible only if enabled and the cloud colour has non-zero alpha. For
        // example, alpha 0 leaves the cloud parameters null even with clouds on.
        var renderClouds = optionsRenderState.cloudStatus != CloudStatus.OFF && ARGB.alpha(levelRenderState.cloudColor) > 0;
        var mainDepth = gameRenderer.mainRenderTarget().getDepthTextureView();
        if (waterMask) {
            // The water mask is drawn here, before the parameters that read the patched terrain
            // depth target are built.
            executeOitWaterMask(levelFrame.prepared, targets.main.get());
        }
        var bounds = targets.depthBounds.get().getColorTextureView();
        var accumulate = targets.accumulate.get().getColorTextureView();
        // Sized by the number of transmittance targets, one colour view per target, in target
        // order.
        var coefficients = new GpuTextureView[targets.transmittance.size()];
        for (int i = 0; i < coefficients.length; i++) {
            coefficients[i] = targets.transmittance.get(i).get().getColorTextureView();
        }
        var main = new OitRenderPassProvider.Parameters(bounds, coefficients, accumulate, mainDepth);
        // Without a water mask the terrain parameters are the same object as `main`, so the later
        // `setDepthBoundsTargetView` calls on both update a single object.
        var terrain = waterMask
                ? new OitRenderPassProvider.Parameters(bounds, coefficients, accumulate, targets.oitTerrainWithWaterPatchDepth.get().getDepthTextureView())
                : main;
        // Cloud parameters read the culled depth bounds and their own cloud depth target, not the
        // uncull bounds used by terrain and features.
        var cloud = renderClouds
                ? new OitRenderPassProvider.Parameters(targets.depthBoundsCulled.get().getColorTextureView(), coefficients, accumulate, targets.oitCloudDepth.get().getDepthTextureView())
                : null;
        levelFrame.parameters(new NativeOitLevelFrame.Parameters(waterMask, renderClouds, mainDepth, textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(), main, terrain, cloud));
    }

    @Override
    public void replayWavelet(RenderPassDescriptor parentPass, OitMode mode, boolean emission, OitFramebuffer framebuffer, OitFrame frame) {
        // Wavelet replay goes through the scope with no Vulkan owner, so
        // `flywheel$replayScopedStage` runs and rebuilds a `Replay` from the active scope.
        NativeOitScope.runWavelet(parentPass, null, mode, emission, framebuffer, frame, flywheel$drawStage);
    }

    @Override
    public void replayInsert(RenderPassDescriptor parentPass, OitInsertMode mode, @Nullable VkMlabBuffers storage, OitFrame frame) {
        NativeOitScope.runInsert(parentPass, null, mode, storage, frame, flywheel$drawStage);
    }

    @Override
    public boolean hasAdditive() {
        return NativeOitScope.hasAdditive();
    }

    @Override
    public boolean supportsInsert() {
        var terrain = flywheel$levelFrame().terrain;
        // With no engine terrain, vanilla chunks handle insert. On a Vulkan host only
        // `VkFoldedOitReplay` terrain qualifies; otherwise the terrain decides for itself.
        return terrain == null || (VkContext.isVulkanHost() ? terrain instanceof VkFoldedOitReplay : terrain.supportsInsert());
    }

    @Override
    public VkNativeOitPass.Targets vulkanTargets(OitFramebuffer framebuffer, boolean insert) {
        var parameters = flywheel$levelFrame().parameters();
        // Insert passes get no coefficient views and no accumulate view. Wavelet passes get
        // exactly four coefficient views, indices 0 to 3, from the engine framebuffer.
        var coefficients = new GpuTextureView[insert ? 0 : 4];
        for (var i = 0; i < coefficients.length; i++) {
            coefficients[i] = framebuffer.coefficientsView(i);
        }
        return new VkNativeOitPass.Targets(
                insert ? targets.depthBounds.get().getColorTextureView() : framebuffer.depthBoundsView(),
                targets.depthBoundsCulled.get().getColorTextureView(),
                coefficients,
                insert ? null : framebuffer.accumulateView(),
                parameters.mainDepth(),
                parameters.waterMask() ? targets.oitTerrainWithWaterPatchDepth.get().getDepthTextureView() : null,
                parameters.renderClouds() ? targets.oitCloudDepth.get().getDepthTextureView() : null,
                parameters.renderClouds() && !FlwImplXplat.INSTANCE.vanillaOwnsClouds(),
                framebuffer.emissionView());
    }

    @Override
    public VkNativeOitPass.BackendFactory vulkanBackendFactory() {
        return flywheel$vulkanBackendFactory;
    }

    @Override
    public void replayVulkanCategory(VkNativeOitPass owner, @Nullable OitInsertMode insertMode, @Nullable VkMlabBuffers storage, OitFramebuffer framebuffer, OitFrame frame) {
        // The owner's phase picks the path: insert phases replay through `runInsert` with the
        // given insert mode, and all other phases replay through `runWavelet` with the phase's own
        // mode and emission flag.
        var phase = owner.phase();
        if (phase.insert()) {
            NativeOitScope.runInsert(null, owner, insertMode, storage, frame, flywheel$drawVulkanCategory);
        } else {
            NativeOitScope.runWavelet(null, owner, phase.mode(), phase.emission(), framebuffer, frame, flywheel$drawVulkanCategory);
        }
    }

    @Unique
    private void flywheel$replayVulkanCategory() {
        // Invoked by `NativeOitScope` with a Vulkan owner active. The owner lends one render pass,
        // which every phase below draws into and which is closed afterwards.
        var scope = Objects.requireNonNull(NativeOitScope.active());
        var owner = scope.owner();
        var levelFrame = flywheel$levelFrame();
        var parameters = levelFrame.parameters();
        var stage = scope.stage();
        try (var pass = owner.borrow(() -> "Native OIT category")) {
            switch (owner.phase()) {
                case DEPTH_TERRAIN, COEFFICIENT_TERRAIN, EVALUATE_TERRAIN, INSERT_TERRAIN -> {
                    if (levelFrame.terrain != null) {
                        // Terrain phases on a Vulkan host are handed engine terrain only when it
                        // is a `VkFoldedOitReplay`. It records straight into the owner's command
                        // buffer.
                        var terrain = (VkFoldedOitReplay) levelFrame.terrain;
                        var frame = scope.frame();
                        // A scope with an insert mode is an MLAB insert, so only lightmap inputs
                        // are needed. Otherwise the folded replay needs the full set of
                        // framebuffer, noise and samplers.
                        if (scope.insertMode() != null) {
                            terrain.replayMlab(owner.commandBuffer(), scope.insertMode(), scope.storage(), frame.lightmapView(), frame.lightmapSampler());
                        } else {
                            terrain.replayFolded(owner.commandBuffer(), scope.mode(), scope.framebuffer(), frame.lightmapView(), frame.blueNoiseView(), frame.lightmapSampler(), frame.oitSampler(), frame.noiseSampler());
                        }
                    } else {
                        levelFrame.chunks.renderOit(chunkLayerSampler, stage, parameters.terrain(), parameters.blockAtlas(), gameRenderer.lightmap());
                    }
                }
                case DEPTH_MAIN, COEFFICIENT_MAIN, EVALUATE_MAIN, INSERT_MAIN, EMISSION_MAIN -> {
                    flywheel$replayMainFeatures(stage, pass);
                    // Clouds drawn alongside main features are skipped at `DEPTH_BOUNDS`. The
                    // result records whether custom clouds were drawn, which the cloud phases
                    // check.
                    if (parameters.renderClouds() && stage != OitStage.DEPTH_BOUNDS) {
                        levelFrame.customCloudHandled = FlwImplXplat.INSTANCE.renderCustomCloudsOit(levelRenderState, optionsRenderState.cloudStatus, stage, parameters.mainDepth(), parameters.main());
                    }
                }
                case CULL_BOUNDS -> {
                    // Input 0 is the uncull bounds. It is first blitted with `BLIT_DEPTH_BOUNDS`
                    // and then culled with `OIT_DEPTH_BOUNDS_CULL`, each as one three-vertex,
                    // one-instance fullscreen draw.
                    var original = owner.input(0);
                    var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
                    pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH_BOUNDS));
                    pass.setUniform("InSampler", original, nearest);
                    pass.draw(3, 1, 0, 0);
                    pass.setUniform("DepthBoundsSampler", original, nearest);
                    pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.OIT_DEPTH_BOUNDS_CULL));
                    pass.draw(3, 1, 0, 0);
                    var culled = targets.depthBoundsCulled.get().getColorTextureView();
                    // From here on the engine framebuffer and both parameter sets read the culled
                    // bounds, so later coefficient and evaluate phases see the culled result.
                    scope.framebuffer().useDepthBounds(culled);
                    parameters.main().setDepthBoundsTargetView(culled);
                    parameters.terrain().setDepthBoundsTargetView(culled);
                    // Reset so the cloud phases draw vanilla clouds unless `DEPTH_CUSTOM_CLOUD`
                    // later reports that custom clouds were rendered.
                    levelFrame.customCloudHandled = false;
                }
                case DEPTH_CUSTOM_CLOUD -> levelFrame.customCloudHandled = FlwImplXplat.INSTANCE.renderCustomCloudsOit(levelRenderState, optionsRenderState.cloudStatus, stage, parameters.mainDepth(), parameters.main());
                case DEPTH_CLOUD, COEFFICIENT_CLOUD, EVALUATE_CLOUD, INSERT_CLOUD -> {
                    // Vanilla clouds are skipped when a custom renderer already handled them this
                    // frame, so clouds are not drawn twice.
                    if (!levelFrame.customCloudHandled) {
                        cloudRenderer.renderOit(optionsRenderState.cloudStatus, stage, parameters.mainDepth(), parameters.cloud());
                    }
                }
                case WATER_MASK -> {
                    // Main depth is copied into the pass first, and the water mask is then drawn
                    // over that copy.
                    pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH));
                    pass.setUniform("InSampler", parameters.mainDepth(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                    pass.draw(3, 1, 0, 0);
                    levelFrame.prepared.executeWaterMask(pass);
                }
                // Phases not listed draw nothing, but the borrowed pass is still opened and
                // closed.
                default -> {
                }
            }
        }
    }

    @Unique
    private void flywheel$replayMainFeatures(OitStage stage, RenderPass pass) {
        var levelFrame = flywheel$levelFrame();
        levelFrame.prepared.executeOit(stage, pass);
        // Render distance is multiplied by 16 here; for example, 12 becomes 192.
        worldBorderRenderer.renderOit(levelRenderState.worldBorderRenderState, levelRenderState.cameraRenderState.pos, optionsRenderState.renderDistance * 16, stage, pass);
        // Vanilla weather is drawn only when the custom weather hook returns `false`.
        if (!FlwImplXplat.INSTANCE.renderCustomWeatherOit(levelRenderState, stage, pass)) {
            weatherEffectRenderer.renderOit(stage, levelRenderState.weatherRenderState, pass);
        }
        FlwImplXplat.INSTANCE.dispatchNativeOitStage((LevelRenderer) (Object) this, levelRenderState, visibleSections, stage, pass);
    }

    @Unique
    private void flywheel$replayScopedStage() {
        // Called by `NativeOitScope` while a scope is active; the scope's stage, mode and
        // framebuffer become a `Replay` value.
        flywheel$replayStage(NativeOitLevelFrame.Replay.of(Objects.requireNonNull(NativeOitScope.active())));
    }

    @Unique
    private void flywheel$replayStage(NativeOitLevelFrame.Replay replay) {
        var levelFrame = flywheel$levelFrame();
        var parameters = levelFrame.parameters();
        var stage = replay.stage();
        // Emission replays skip terrain entirely and only redraw main features.
        if (!replay.emission()) {
            if (levelFrame.terrain != null) {
                var frame = replay.frame();
                // Engine terrain gets its own pass over the terrain parameters, which may use the
                // water-patched depth.
                try (var pass = OitRenderPassProvider.createRenderPass(stage, () -> "Engine terrain", parameters.terrain())) {
                    // No insert mode means a wavelet replay. An insert mode picks MLAB recording
                    // on a `VkFoldedOitReplay` through the pass's Vulkan command buffer, and the
                    // terrain's own insert replay otherwise.
                    if (replay.insertMode() == null) {
                        levelFrame.terrain.replay(pass, replay.mode(), replay.framebuffer(), frame.lightmapView(), frame.blueNoiseView(), frame.lightmapSampler(), frame.oitSampler(), frame.noiseSampler());
                    } else if (levelFrame.terrain instanceof VkFoldedOitReplay vulkan) {
                        vulkan.replayMlab(VkContext.renderPass(pass).commandBuffer, replay.insertMode(), replay.storage(), frame.lightmapView(), frame.lightmapSampler());
                    } else {
                        levelFrame.terrain.replayInsert(pass, replay.insertMode(), frame.lightmapView(), frame.lightmapSampler());
                    }
                }
            } else {
                // Without engine terrain, the captured vanilla chunk sections draw this stage with
                // the chunk layer sampler and the block atlas.
                levelFrame.chunks.renderOit(chunkLayerSampler, stage, parameters.terrain(), parameters.blockAtlas(), gameRenderer.lightmap());
            }
        }
        try (var pass = OitRenderPassProvider.createRenderPass(stage, () -> "Features, World Border, Weather", parameters.main())) {
            flywheel$replayMainFeatures(stage, pass);
        }
        if (stage == OitStage.DEPTH_BOUNDS) {
            // Engine-owned bounds are culled from the framebuffer's own bounds view; otherwise the
            // vanilla cull runs on vanilla's bounds target.
            if (replay.engineBounds()) {
                flywheel$cullEngineDepthBounds(replay.framebuffer(), parameters.mainDepth());
            } else {
                executeDepthBoundsCull();
            }
            var culled = targets.depthBoundsCulled.get().getColorTextureView();
            // After culling, both parameter sets are pointed at the culled view, so every later
            // stage of the frame reads it.
            parameters.main().setDepthBoundsTargetView(culled);
            parameters.terrain().setDepthBoundsTargetView(culled);
        }
        // The custom cloud hook is called on every stage when clouds are visible, emission stages
        // included. Vanilla clouds follow only if the hook returns `false` and this is not an
        // emission replay.
        if (parameters.renderClouds() && !FlwImplXplat.INSTANCE.renderCustomCloudsOit(levelRenderState, optionsRenderState.cloudStatus, stage, parameters.mainDepth(), parameters.main()) && !replay.emission()) {
            cloudRenderer.renderOit(optionsRenderState.cloudStatus, stage, parameters.mainDepth(), parameters.cloud());
        }
        // The water mask is redrawn once per frame at the bounds stage, after clouds, when the
        // frame has one.
        if (stage == OitStage.DEPTH_BOUNDS && parameters.waterMask()) {
            executeOitWaterMask(levelFrame.prepared, targets.main.get());
        }
    }

    @Unique
    private void flywheel$cullEngineDepthBounds(OitFramebuffer framebuffer, GpuTextureView mainDepth) {
        var bounds = framebuffer.depthBoundsView();
        var culled = targets.depthBoundsCulled.get().getColorTextureView();
        var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        var descriptor = RenderPassDescriptor.builder(() -> "flywheel:native_oit/cull_bounds")
                .withColorAttachment(culled)
                .withDepthAttachment(mainDepth)
                .build();
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(descriptor)) {
            // Default uniforms are bound explicitly because this pass is created directly from the
            // device rather than through `OitRenderPassProvider`.
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH_BOUNDS));
            pass.setUniform("InSampler", bounds, nearest);
            pass.draw(3, 1, 0, 0);
            pass.setUniform("DepthBoundsSampler", bounds, nearest);
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.OIT_DEPTH_BOUNDS_CULL));
            pass.draw(3, 1, 0, 0);
        }
        // Switched only after the pass is closed, so later engine stages sample the culled bounds
        // instead of the framebuffer's original view.
        framebuffer.useDepthBounds(culled);
    }
}
