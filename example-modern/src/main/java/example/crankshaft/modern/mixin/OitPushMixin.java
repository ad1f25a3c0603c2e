/*
 * Watches VkNativeOitPipelines at three points and feeds NativeOitReporter: the compiled pipeline
 * that select returns for a base pipeline, every call to pushDescriptors counted in count[4], and
 * the engine resources list that pushDescriptors holds when it tests that list for emptiness.
 * Comparing the call count with the reported lists shows how many calls had resources to push. All
 * three handlers are static because the target methods are.
 */
package example.crankshaft.modern.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import dev.engine_room.flywheel.backend.compile.NativeOitScope;
import dev.engine_room.flywheel.backend.compile.VkNativeOitPipelines;
import dev.engine_room.flywheel.backend.compile.VkNativePipelineCompiler;

import example.crankshaft.modern.NativeOitReporter;

import java.util.List;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The Vulkan producer pipelines selected, and the descriptor pushes for them. */
@Mixin(VkNativeOitPipelines.class)
abstract class OitPushMixin {
	/**
	 * select's result is paired with the base pipeline it was chosen for; scope is there only to
	 * match the signature.
	 */
	@Inject(method = "select", at = @At("RETURN"))
	private static void example$select(NativeOitScope scope, RenderPipeline base, CallbackInfoReturnable<CompiledRenderPipeline> cir) {
		NativeOitReporter.selected(base, cir.getReturnValue());
	}

	/**
	 * Counted at entry, so calls that later find nothing to push still count.
	 */
	@Inject(method = "pushDescriptors", at = @At("HEAD"))
	private static void example$call(VkCommandBuffer commandBuffer, VulkanRenderPipeline pipeline, CallbackInfo ci) {
		NativeOitReporter.count[4]++;
	}

	@Inject(method = "pushDescriptors", at = @At(value = "INVOKE", target = "Ljava/util/List;isEmpty()Z"))
	private static void example$push(VkCommandBuffer commandBuffer, VulkanRenderPipeline pipeline, CallbackInfo ci,
			@Local List<VkNativePipelineCompiler.EngineResource> resources) {
		NativeOitReporter.pushed(resources);
	}
}
