package dev.engine_room.flywheel.backend.vk.shader;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.engine_room.flywheel.backend.vk.descriptor.VkDescriptorLayout;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/** A graphics pipeline whose geometry comes from task and mesh shaders rather than vertex input. */
public final class VkMeshPipeline extends VkGraphicsPipeline {
	/** @param stages SPIR-V by shader stage bit: mesh (and task) and fragment */
	public VkMeshPipeline(String name, Map<Integer, ByteBuffer> stages, RenderPipeline state, VkDescriptorLayout layout, Blend[] blends, Subpass target) {
		// Both lists are passed empty because a mesh pipeline takes no vertex input; its geometry
		// comes only from the task and mesh stages.
		super(name, stages, List.of(), List.of(), state, layout, blends, target);
	}
}
