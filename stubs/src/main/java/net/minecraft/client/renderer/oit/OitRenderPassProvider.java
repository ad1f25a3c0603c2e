// Stand-in for modern Minecraft's OitRenderPassProvider: opens the render pass of an Improved Transparency stage on its targets, with what the stage reads bound.
package net.minecraft.client.renderer.oit;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

public final class OitRenderPassProvider {
	private OitRenderPassProvider() {
	}

	/**
	 * The stage's pass: DEPTH_BOUNDS draws into the bounds target, TRANSMITTANCE into the
	 * transmittance targets, ACCUMULATE into the accumulate target; all test against the
	 * parameters' depth. Later stages get the bounds (DepthBoundsSampler) bound, the accumulate
	 * stage the transmittance too (TransmittanceSampler0...). Every stage pass the game draws
	 * opens here.
	 */
	public static RenderPass createRenderPass(OitStage stage, Supplier<String> label, Parameters parameters) {
		var builder = RenderPassDescriptor.builder(label);
		switch (stage) {
			case DEPTH_BOUNDS -> builder.withColorAttachment(parameters.depthBoundsTargetView);
			case TRANSMITTANCE -> {
				for (var view : parameters.transmittanceTargetViews) {
					builder.withColorAttachment(view);
				}
			}
			case ACCUMULATE -> builder.withColorAttachment(parameters.accumulateTargetView);
		}
		var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(builder.withDepthAttachment(parameters.depthTextureView).build());
		RenderSystem.bindDefaultUniforms(pass);
		var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		if (stage != OitStage.DEPTH_BOUNDS) {
			pass.setUniform("DepthBoundsSampler", parameters.depthBoundsTargetView, nearest);
		}
		if (stage == OitStage.ACCUMULATE) {
			for (int i = 0; i < parameters.transmittanceTargetViews.length; i++) {
				pass.setUniform("TransmittanceSampler" + i, parameters.transmittanceTargetViews[i], nearest);
			}
		}
		return pass;
	}

	/** The targets of one kind of translucent geometry's stages and the depth it is tested against. */
	public static final class Parameters {
		private GpuTextureView depthBoundsTargetView;
		public final GpuTextureView[] transmittanceTargetViews;
		public final GpuTextureView accumulateTargetView;
		public final GpuTextureView depthTextureView;

		public Parameters(GpuTextureView depthBoundsTargetView, GpuTextureView[] transmittanceTargetViews, GpuTextureView accumulateTargetView,
				GpuTextureView depthTextureView) {
			this.depthBoundsTargetView = depthBoundsTargetView;
			this.transmittanceTargetViews = transmittanceTargetViews;
			this.accumulateTargetView = accumulateTargetView;
			this.depthTextureView = depthTextureView;
		}

		/** The bounds the bounds stage writes and the later stages read (the culled bounds once culled). */
		public GpuTextureView depthBoundsTargetView() {
			return depthBoundsTargetView;
		}

		public void setDepthBoundsTargetView(GpuTextureView view) {
			depthBoundsTargetView = view;
		}
	}
}
