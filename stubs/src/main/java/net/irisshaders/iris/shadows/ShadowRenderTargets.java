// Stand-in for Iris's ShadowRenderTargets: the shadow map: shadowtex0 (drawn to), shadowtex1 (its copy) and the colour targets shadowcolor0 and shadowcolor1, square at the shadow resolution.
package net.irisshaders.iris.shadows;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.*;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.targets.*;

import org.joml.Vector4f;

public final class ShadowRenderTargets {
	private final int resolution;
	private final List<GpuTextureView> depth = new ArrayList<>();
	private final List<GpuTextureView> colors = new ArrayList<>();

	public ShadowRenderTargets(int resolution) {
		this.resolution = resolution;
		for (int i = 0; i < 2; i++) {
			depth.add(RenderTargets.view("shadowtex" + i, GpuFormat.D32_FLOAT, resolution, resolution));
			// Always RGBA8 here; Iris takes each shadowcolor's format from the pack.
			colors.add(RenderTargets.view("shadowcolor" + i, GpuFormat.RGBA8_UNORM, resolution, resolution));
		}
	}

	/** shadowtex0 or shadowtex1. */
	public GpuTextureView getDepthTextureView(int index) {
		return depth.get(index);
	}

	/** shadowcolor0 or shadowcolor1. */
	public GpuTextureView getColorTextureView(int index) {
		return colors.get(index);
	}

	/** The shadowcolor targets of the plan with shadowtex0. */
	public RenderFramebuffer createMergedFramebuffer(ColorAttachmentPlan plan) {
		return new RenderFramebuffer(plan.targets().stream().map(target -> colors.get(target.index())).toList(), depth.get(0));
	}

	/** Colours cleared to white, shadowtex0 to the far plane. */
	public void clear() {
		Iris.getRenderBackend().commands().clearColors(colors, new Vector4f(1.0F));
		Iris.getRenderBackend().commands().clearDepth(depth.get(0), 1.0F);
	}

	/** shadowtex1 = shadowtex0. */
	public void copyDepth() {
		Iris.getRenderBackend().commands().copyTexture(depth.get(0).texture(), depth.get(1).texture(), resolution, resolution);
	}

	public void destroy() {
		depth.forEach(RenderTargets::close);
		colors.forEach(RenderTargets::close);
	}
}
