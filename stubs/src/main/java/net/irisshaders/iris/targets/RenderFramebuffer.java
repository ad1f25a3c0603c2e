// Stand-in for Iris's RenderFramebuffer: the colour views (in attachment order) and depth view a program draws to.
package net.irisshaders.iris.targets;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

public final class RenderFramebuffer {
	private final List<GpuTextureView> colorViews;
	private final GpuTextureView depthView;

	public RenderFramebuffer(List<GpuTextureView> colorViews, GpuTextureView depthView) {
		this.colorViews = List.copyOf(colorViews);
		this.depthView = depthView;
	}

	public List<GpuTextureView> getColorViews() {
		return colorViews;
	}

	/** Null when the programs draw without depth. */
	public GpuTextureView getDepthView() {
		return depthView;
	}
}
