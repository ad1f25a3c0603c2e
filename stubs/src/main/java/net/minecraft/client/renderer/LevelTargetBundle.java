// Stand-in for modern Minecraft's LevelTargetBundle: the render targets of a level frame: main, and Improved Transparency's bounds (RGBA32F), transmittance and accumulate (RGBA16F) and its depth copies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

/**
 * Every target is made once at the main target's size here and never resized with it.
 */
public final class LevelTargetBundle {
	public final Handle main;
	/** Farthest and nearest translucent depth per pixel, as (-far, near) in the reversed depth. */
	public final Handle depthBounds;
	/** The bounds after the cull, which the later stages and clouds use. */
	public final Handle depthBoundsCulled;
	/** Absorbance in four depth bins per pixel, per target. */
	public final List<Handle> transmittance;
	/** Premultiplied colour and weight summed over the translucent fragments. */
	public final Handle accumulate;
	/** Main depth with the water masks drawn in: the depth translucent terrain is tested against. */
	public final Handle oitTerrainWithWaterPatchDepth;
	/** Main depth copied for the clouds to be tested against. */
	public final Handle oitCloudDepth;

	public LevelTargetBundle(RenderTarget mainTarget) {
		int w = mainTarget.width;
		int h = mainTarget.height;
		main = new Handle(mainTarget);
		depthBounds = new Handle(new ColorTarget("OIT depth bounds", w, h, GpuFormat.RGBA32_FLOAT));
		depthBoundsCulled = new Handle(new ColorTarget("OIT depth bounds culled", w, h, GpuFormat.RGBA32_FLOAT));
		transmittance = List.of(new Handle(new ColorTarget("OIT transmittance", w, h, GpuFormat.RGBA16_FLOAT)));
		accumulate = new Handle(new ColorTarget("OIT accumulate", w, h, GpuFormat.RGBA16_FLOAT));
		oitTerrainWithWaterPatchDepth = new Handle(new RenderTarget("OIT terrain depth with water patch", w, h, true));
		oitCloudDepth = new Handle(new RenderTarget("OIT cloud depth", w, h, true));
	}

	/** Frees every target but main. */
	public void close() {
		for (var handle : List.of(depthBounds, depthBoundsCulled, transmittance.get(0), accumulate, oitTerrainWithWaterPatchDepth, oitCloudDepth)) {
			handle.target.destroyBuffers();
		}
	}

	/** A target of the bundle. */
	public static final class Handle {
		private final RenderTarget target;

		Handle(RenderTarget target) {
			this.target = target;
		}

		/**
		 * Gives the target at any time, unlike the game's frame-graph handles, which give it only
		 * while their pass runs.
		 */
		public RenderTarget get() {
			return target;
		}
	}

	/**
	 * A target whose colour has another format than RenderTarget's RGBA8 (the RGBA8 texture
	 * RenderTarget makes is left unused).
	 */
	private static final class ColorTarget extends RenderTarget {
		private final GpuTexture color;
		private final GpuTextureView colorView;

		ColorTarget(String label, int width, int height, GpuFormat format) {
			super(label + " (unused RGBA8)", width, height, false);
			var device = RenderSystem.getDevice();
			color = device.createTexture(label, GpuDevice.TEXTURE_COPY_DST | GpuDevice.TEXTURE_COPY_SRC | GpuDevice.TEXTURE_BINDING
					| GpuDevice.TEXTURE_RENDER_ATTACHMENT, format, width, height, 1, 1);
			colorView = device.createTextureView(color);
		}

		@Override
		public GpuTexture getColorTexture() {
			return color;
		}

		@Override
		public GpuTextureView getColorTextureView() {
			return colorView;
		}

		@Override
		public void destroyBuffers() {
			super.destroyBuffers();
			colorView.close();
			color.close();
		}
	}
}
