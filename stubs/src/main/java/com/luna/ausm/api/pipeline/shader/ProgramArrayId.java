// Stand-in for ausm's fullscreen program arrays: the ordered stage groups run after the world is drawn.
package com.luna.ausm.api.pipeline.shader;

public enum ProgramArrayId {
	DEFERRED(RenderPass.DEFERRED),
	COMPOSITE(RenderPass.COMPOSITE);

	/** The first fixed pass of the array; the others follow it in {@link RenderPass} order. */
	public final RenderPass first;

	ProgramArrayId(RenderPass first) {
		this.first = first;
	}
}
