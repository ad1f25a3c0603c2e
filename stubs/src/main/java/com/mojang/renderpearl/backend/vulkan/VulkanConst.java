// Stand-in for renderpearl's VulkanConst: the Vulkan enums and bits of renderpearl's formats, stages, topologies, compare ops, blend state and texture usages.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendOp;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.ShaderType;

public final class VulkanConst {
	private VulkanConst() {
	}

	/** The VkFormat of the format. */
	public static int toVk(GpuFormat format) {
		return switch (format) {
			case D32_FLOAT -> VK_FORMAT_D32_SFLOAT;
			case D24_UNORM_S8_UINT -> VK_FORMAT_D24_UNORM_S8_UINT;
			case D32_FLOAT_S8_UINT -> VK_FORMAT_D32_SFLOAT_S8_UINT;
			case R32_FLOAT -> VK_FORMAT_R32_SFLOAT;
			case R32_SINT -> VK_FORMAT_R32_SINT;
			case R32_UINT -> VK_FORMAT_R32_UINT;
			case RG16_SINT -> VK_FORMAT_R16G16_SINT;
			case RG16_UINT -> VK_FORMAT_R16G16_UINT;
			case RG32_FLOAT -> VK_FORMAT_R32G32_SFLOAT;
			case RGB32_FLOAT -> VK_FORMAT_R32G32B32_SFLOAT;
			case RGB8_SNORM -> VK_FORMAT_R8G8B8_SNORM;
			case RGBA16_FLOAT -> VK_FORMAT_R16G16B16A16_SFLOAT;
			case RGBA32_FLOAT -> VK_FORMAT_R32G32B32A32_SFLOAT;
			case RGBA8_SNORM -> VK_FORMAT_R8G8B8A8_SNORM;
			case RGBA8_UNORM -> VK_FORMAT_R8G8B8A8_UNORM;
		};
	}

	/** The shader stage bit of the type. */
	public static int toVk(ShaderType type) {
		return switch (type) {
			case VERTEX -> VK_SHADER_STAGE_VERTEX_BIT;
			case FRAGMENT -> VK_SHADER_STAGE_FRAGMENT_BIT;
		};
	}

	/** Quads are drawn as triangle lists through an index buffer that splits each quad in two. */
	public static int toVk(PrimitiveTopology topology) {
		return switch (topology) {
			case TRIANGLES, QUADS -> VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST;
		};
	}

	public static int toVk(PolygonMode mode) {
		return switch (mode) {
			case FILL -> VK_POLYGON_MODE_FILL;
		};
	}

	public static int toVk(CompareOp op) {
		return switch (op) {
			case ALWAYS_PASS -> VK_COMPARE_OP_ALWAYS;
			case GREATER_THAN_OR_EQUAL -> VK_COMPARE_OP_GREATER_OR_EQUAL;
			case LESS_THAN_OR_EQUAL -> VK_COMPARE_OP_LESS_OR_EQUAL;
		};
	}

	/** The colour write mask of the target: renderpearl's RGBA bits are Vulkan's R, G, B, A bits. */
	public static int toVk(ColorTargetState target) {
		return target.writeMask() & (VK_COLOR_COMPONENT_R_BIT | VK_COLOR_COMPONENT_G_BIT | VK_COLOR_COMPONENT_B_BIT | VK_COLOR_COMPONENT_A_BIT);
	}

	public static int toVk(BlendFactor factor) {
		return switch (factor) {
			case ONE -> VK_BLEND_FACTOR_ONE;
		};
	}

	public static int toVk(BlendOp op) {
		return switch (op) {
			case ADD -> VK_BLEND_OP_ADD;
			case MAX -> VK_BLEND_OP_MAX;
		};
	}

	/** The VkImageUsageFlags of renderpearl's texture usage bits; a render attachment is a colour or depth one by the format. */
	public static int textureUsageToVk(int usage, GpuFormat format) {
		int vk = 0;
		if ((usage & GpuDevice.TEXTURE_COPY_DST) != 0) {
			vk |= VK_IMAGE_USAGE_TRANSFER_DST_BIT;
		}
		if ((usage & GpuDevice.TEXTURE_COPY_SRC) != 0) {
			vk |= VK_IMAGE_USAGE_TRANSFER_SRC_BIT;
		}
		if ((usage & GpuDevice.TEXTURE_BINDING) != 0) {
			vk |= VK_IMAGE_USAGE_SAMPLED_BIT;
		}
		if ((usage & GpuDevice.TEXTURE_RENDER_ATTACHMENT) != 0) {
			vk |= format.hasDepthAspect() ? VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT : VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT;
		}
		return vk;
	}

	/** Whether the format has a stencil aspect besides its depth. */
	static boolean hasStencil(GpuFormat format) {
		return format == GpuFormat.D24_UNORM_S8_UINT || format == GpuFormat.D32_FLOAT_S8_UINT;
	}

	/** The image aspects of the format (depth only for sampling, depth and stencil for attachments). */
	static int aspect(GpuFormat format, boolean withStencil) {
		if (!format.hasDepthAspect()) {
			return VK_IMAGE_ASPECT_COLOR_BIT;
		}
		return withStencil && hasStencil(format) ? VK_IMAGE_ASPECT_DEPTH_BIT | VK_IMAGE_ASPECT_STENCIL_BIT : VK_IMAGE_ASPECT_DEPTH_BIT;
	}
}
