// Stand-in for Iris's PipelineState: what a graphics pipeline is made of besides its shader: framebuffer layout, per-target blending, vertex attributes, fixed state of the vanilla pipeline and vertex formats.
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;

import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.pipeline.transform.WorldShaderTransformer;

/**
 * The framebuffer; a blend mode per colour target (null: no blending); the vertex shader's inputs;
 * the tessellation patch size (0: triangles); the vanilla pipeline whose depth, cull and write
 * state is used; whether it draws the shadow map; the zeroed buffer read by inputs no format has
 * (null if none); the vertex format of each binding slot.
 */
public record PipelineState(FramebufferDescription framebuffer, List<BlendMode> blends, List<WorldShaderTransformer.Attribute> attributes,
		int patchVertices, RenderPipeline vanillaPipeline, boolean shadow, GpuBuffer zeroVertices, List<VertexFormat> vertexFormats) {
	/**
	 * The vanilla pipeline's depth state (null without one). The shadow map's depth runs the usual
	 * way (near 0) while the game's is reversed, so a shadow pipeline gets the mirrored comparison
	 * and depth bias.
	 */
	public static DepthStencilState depthState(RenderPipeline vanilla, boolean shadow) {
		var depth = vanilla == null ? null : vanilla.getDepthStencilState();
		if (depth == null || !shadow) {
			return depth;
		}
		var test = switch (depth.depthTest()) {
			case GREATER_THAN_OR_EQUAL -> CompareOp.LESS_THAN_OR_EQUAL;
			case LESS_THAN_OR_EQUAL -> CompareOp.GREATER_THAN_OR_EQUAL;
			case ALWAYS_PASS -> CompareOp.ALWAYS_PASS;
		};
		return new DepthStencilState(test, depth.writeDepth(), -depth.depthBiasConstant(), -depth.depthBiasScaleFactor());
	}
}
