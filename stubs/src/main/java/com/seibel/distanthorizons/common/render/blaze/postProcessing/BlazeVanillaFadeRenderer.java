// Stand-in for Distant Horizons' BlazeVanillaFadeRenderer: fades the game's terrain into the LoDs towards the end of the game's render distance, by the distance read from the game's depth.
package com.seibel.distanthorizons.common.render.blaze.postProcessing;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.*;
import com.seibel.distanthorizons.core.render.LodRenderer;
import com.seibel.distanthorizons.core.render.RenderParams;

import net.minecraft.client.Minecraft;

public class BlazeVanillaFadeRenderer {
	public static final BlazeVanillaFadeRenderer INSTANCE = new BlazeVanillaFadeRenderer();

	/** The game's depth texture as this renderer last sampled it. */
	public final TextureWrapper mcDepthTextureWrapper = new TextureWrapper();

	/**
	 * LoD colour over the game's terrain, faded in over the last quarter of the game's render
	 * distance (the depth comes from the main target's getDepthTexture()); the sky is left as the
	 * apply step made it.
	 */
	public void render(RenderParams params) {
		var minecraft = Minecraft.getInstance();
		var main = minecraft.gameRenderer.mainRenderTarget();
		mcDepthTextureWrapper.wrap(main.getDepthTexture());
		float end = minecraft.options.getEffectiveRenderDistance() * 16.0F;
		LodRenderer.INSTANCE.apply(params, mcDepthTextureWrapper.getTextureView(), mcDepthTextureWrapper.getTextureSampler(), 0.0F, end * 0.75F, end);
	}

	/** A texture with a view and a nearest sampler of the wrapper's own, made anew when the texture changes. */
	public static final class TextureWrapper {
		private GpuTextureView view;
		private GpuSampler sampler;

		void wrap(GpuTexture texture) {
			if (view == null || view.texture() != texture) {
				close();
				view = RenderSystem.getDevice().createTextureView(texture);
				sampler = RenderSystem.getDevice().createSampler(false, FilterMode.NEAREST, false);
			}
		}

		/** Null before the first fade. */
		public GpuTextureView getTextureView() {
			return view;
		}

		public GpuSampler getTextureSampler() {
			return sampler;
		}

		/** Frees the view and sampler. */
		public void close() {
			if (view != null) {
				view.close();
				sampler.close();
				view = null;
				sampler = null;
			}
		}
	}
}
