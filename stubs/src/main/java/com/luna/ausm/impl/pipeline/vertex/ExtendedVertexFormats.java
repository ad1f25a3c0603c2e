// Stand-in for ausm's extended vertex formats: the block format with the extra attributes shader packs read.
package com.luna.ausm.impl.pipeline.vertex;

import net.minecraft.client.renderer.vertex.VertexFormat;

public final class ExtendedVertexFormats {
	/**
	 * Block vertices for shader packs, 56 bytes: the vanilla block layout (position 3f, colour 4ub, uv 2f,
	 * lightmap 2s; 28 bytes), then normal 3b + pad (offset 28), mc_Entity 4s (32), mc_midTexCoord 2f (40) and
	 * at_tangent 4s (48). The extra attributes are at the locations ShaderProgram binds.
	 */
	public static final VertexFormat PIPELINE_BLOCK = new VertexFormat(56);

	private ExtendedVertexFormats() {
	}
}
