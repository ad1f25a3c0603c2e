/*
 * Post-processes the Vulkan image-usage mask computed in VulkanGpuTexture's constructor, adding
 * INPUT_ATTACHMENT where Flywheel's Vulkan paths need it. The mask returned by textureUsageToVk is
 * passed through this method before the constructor uses it.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import dev.engine_room.flywheel.backend.engine.indirect.VkNativeOitPass;
import dev.engine_room.flywheel.backend.vk.VkCaps;

import org.lwjgl.vulkan.VK10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanGpuTexture.class)
abstract class VulkanGpuTextureMixin {
	/**
	 * Add {@code INPUT_ATTACHMENT} usage to sampled color attachments when local-read is negotiated,
	 * and to sampled color or depth/stencil attachments when native OIT is enabled.
	 */
	@ModifyExpressionValue(
			method = "<init>(Lcom/mojang/renderpearl/backend/vulkan/VulkanDevice;ILjava/lang/String;Lcom/mojang/renderpearl/api/GpuFormat;IIII)V",
			at = @At(
					value = "INVOKE",
					target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanConst;textureUsageToVk(ILcom/mojang/renderpearl/api/GpuFormat;)I"
			)
	)
	private static int flywheel$addInputAttachmentUsage(int vkUsage) {
		var colorAttachmentAndSampled = (vkUsage & VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT) != 0
				&& (vkUsage & VK10.VK_IMAGE_USAGE_SAMPLED_BIT) != 0;
		var inputAttachment = VkCaps.DYNAMIC_RENDERING_LOCAL_READ_NEGOTIATED && colorAttachmentAndSampled;
		// The second rule also accepts depth/stencil attachments. For example, SAMPLED with
		// DEPTH_STENCIL_ATTACHMENT gains INPUT_ATTACHMENT only when native OIT is enabled, since
		// the local-read rule requires a color attachment. A color attachment without SAMPLED
		// gains it under neither rule.
		inputAttachment |= VkNativeOitPass.ENABLED
				&& (vkUsage & VK10.VK_IMAGE_USAGE_SAMPLED_BIT) != 0
				&& (vkUsage & (VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK10.VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT)) != 0;
		// Only the INPUT_ATTACHMENT bit is ever added; all other bits in the mask pass through
		// unchanged.
		return inputAttachment ? vkUsage | VK10.VK_IMAGE_USAGE_INPUT_ATTACHMENT_BIT : vkUsage;
	}
}
