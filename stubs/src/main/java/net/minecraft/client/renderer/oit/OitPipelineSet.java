// Stand-in for modern Minecraft's OitPipelineSet: one translucent geometry kind's pipeline per Improved Transparency stage.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public record OitPipelineSet(RenderPipeline depthBoundsPipeline, RenderPipeline transmittancePipeline, RenderPipeline accumulatePipeline) {
	public RenderPipeline forStage(OitStage stage) {
		return switch (stage) {
			case DEPTH_BOUNDS -> depthBoundsPipeline;
			case TRANSMITTANCE -> transmittancePipeline;
			case ACCUMULATE -> accumulatePipeline;
		};
	}
}
