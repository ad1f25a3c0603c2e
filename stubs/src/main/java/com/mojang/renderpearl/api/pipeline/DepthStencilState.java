// Stand-in for renderpearl's DepthStencilState: a pipeline's depth test, depth write and depth bias.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasConstant, float depthBiasScaleFactor) {
	public DepthStencilState(CompareOp depthTest, boolean writeDepth) {
		this(depthTest, writeDepth, 0.0F, 0.0F);
	}
}
