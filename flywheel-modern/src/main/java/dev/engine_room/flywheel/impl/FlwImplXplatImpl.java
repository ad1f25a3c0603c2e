/*
 * Fabric-side implementation of FlwImplXplat: mod queries go to Fabric Loader, the level-renderer
 * reload is broadcast through ReloadLevelRendererCallback, and config comes from the
 * FabricFlwConfig singleton. Clouds and weather are left to vanilla, so the custom weather and
 * cloud OIT hooks return false and the per-stage OIT dispatch does nothing. When native OIT
 * completes, Fabric's after-translucent-features event fires with the render context read out of
 * LevelRenderer through LevelRendererRenderContextAccessor. registerNativeVulkanFactories marks
 * custom clouds as unsupported for warmup and installs the factory VkNativeFrontendCompiler uses
 * to wrap native pipeline handles.
 */
package dev.engine_room.flywheel.impl;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import dev.engine_room.flywheel.api.event.ReloadLevelRendererCallback;
import dev.engine_room.flywheel.backend.compile.NativeOitWarmup;
import dev.engine_room.flywheel.backend.compile.VkNativeFrontendCompiler;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.impl.mixin.fabric.LevelRendererRenderContextAccessor;

import it.unimi.dsi.fastutil.longs.LongList;

import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo;

public class FlwImplXplatImpl implements FlwImplXplat {
    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance()
                .isModLoaded(modId);
    }

    @Override
    public void dispatchReloadLevelRendererEvent(ClientLevel level) {
        ReloadLevelRendererCallback.EVENT.invoker()
                .onReloadLevelRenderer(level);
    }

    @Override
    public FlwConfig getConfig() {
        return FabricFlwConfig.INSTANCE;
    }

    @Override
    public boolean vanillaOwnsClouds() {
        // Matches renderCustomCloudsOit returning false and the warmup being told custom clouds
        // are unsupported, so clouds are only ever drawn by vanilla.
        return true;
    }

    @Override
    public boolean vanillaOwnsWeather() {
        return true;
    }

    /**
     * Static and package-private, unlike the interface overrides, so it only takes effect when
     * something in this package calls it.
     */
    static void registerNativeVulkanFactories() {
        // Keeps the warmup consistent with vanillaOwnsClouds returning true, so no custom cloud
        // pipelines are expected.
        NativeOitWarmup.customCloudsSupported(false);
        VkNativeFrontendCompiler.registerBackendFactory(new VkNativeFrontendCompiler.BackendFactory() {
            // The remaining six arguments reach the constructor in the order they arrive, from
            // pipeline through uniforms.
            @Override
            public VulkanRenderPipeline create(VulkanDevice device, long stencilPipeline, long pipeline,
                    long depthlessPipeline, long pipelineLayout, long descriptorSetLayout, LongList shaderModules,
                    List<BindGroupLayout.UniformDescription> uniforms) {
                // The first handle is not used by the pipeline constructor.
                return new VulkanRenderPipeline(device, pipeline, depthlessPipeline, pipelineLayout, descriptorSetLayout,
                        shaderModules, uniforms);
            }

            // Empty, so the target create-info keeps whatever stencil settings the caller already
            // wrote into it.
            @Override
            public void configureStencil(DepthStencilState nativeState, VkPipelineDepthStencilStateCreateInfo target) {
            }
        });
    }

    @Override
    public boolean renderCustomWeatherOit(LevelRenderState levelRenderState, OitStage stage, RenderPass renderPass) {
        // Returns false for every stage and pass; weather is never recorded here, matching
        // vanillaOwnsWeather.
        return false;
    }

    @Override
    public boolean renderCustomCloudsOit(LevelRenderState levelRenderState, CloudStatus cloudStatus, OitStage stage,
                                         GpuTextureView mainDepthTextureView, OitRenderPassProvider.Parameters parameters) {
        return false;
    }

    /**
     * Empty: no work is added to any OIT stage pass on this platform.
     */
    @Override
    public void dispatchNativeOitStage(LevelRenderer renderer, LevelRenderState levelRenderState, List<SectionRenderDispatcher.RenderSection> translucentTerrain, OitStage stage, RenderPass stagePass) {
    }

    @Override
    public void dispatchNativeOitComplete(LevelRenderer renderer) {
        // The cast succeeds because the accessor mixin is applied to LevelRenderer, exposing its
        // private renderContext field for the Fabric event.
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(((LevelRendererRenderContextAccessor) renderer).flywheel$renderContext());
    }

    @Override
    public VulkanRenderPass createNativeOitVulkanPass(VkCommandBuffer commandBuffer, RenderPass.RenderArea renderArea, int colorAttachmentCount, int depthAttachmentCount, boolean hasStencil, Supplier<String> labelSupplier) {
        // Fetched once so the same encoder instance supplies both the encoder argument and its
        // checkpointStorage.
        VulkanCommandEncoder encoder = VkContext.encoder();
        return new VulkanRenderPass(
                VkContext.device(), encoder, commandBuffer, encoder.checkpointStorage,
                renderArea, colorAttachmentCount, depthAttachmentCount, hasStencil, labelSupplier);
    }
}
