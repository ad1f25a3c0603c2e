package dev.engine_room.flywheel.impl.compat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.util.Mth;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * Full-screen passes for Distant Horizons: one merges the LoD depth into the main render target's
 * depth, the other bakes the LoD fade mask from the main depth and the captured terrain depths.
 */
final class LodDepthPass {
	private static final RenderPipeline DEPTH = RenderPipeline.builder()
			.withLocation(ResourceUtil.rl("pipeline/lod_depth"))
			.withVertexShader("core/screenquad")
			.withFragmentShader(ResourceUtil.rl("core/lod_depth"))
			.withBindGroupLayout(BindGroupLayout.builder()
					.withSampler("LodDepthSampler")
					.withUniform("LodDepth", UniformType.UNIFORM_BUFFER)
					.build())
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
			// Depth only: no color channels are written.
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
			.withCull(false)
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.build();

	private static final RenderPipeline MASK = RenderPipeline.builder()
			.withLocation(ResourceUtil.rl("pipeline/lod_fade_mask"))
			.withVertexShader("core/screenquad")
			.withFragmentShader(ResourceUtil.rl("core/lod_fade_mask"))
			.withBindGroupLayout(BindGroupLayout.builder()
					.withSampler("DepthSampler")
					.withSampler("TerrainSampler")
					.withSampler("BeforeTranslucentSampler")
					.withSampler("AfterTranslucentSampler")
					.withUniform("LodFadeMask", UniformType.UNIFORM_BUFFER)
					.build())
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 15))
			.withCull(false)
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.build();

	private static final DynamicUniformStorage<DepthUniform> DEPTH_UNIFORMS = new DynamicUniformStorage<>("flywheel:lod_depth", DepthUniform.SIZE, 1);
	private static final DynamicUniformStorage<MaskUniform> OPAQUE_MASK_UNIFORMS = new DynamicUniformStorage<>("flywheel:lod_fade_mask_opaque", MaskUniform.SIZE, 1);
	private static final DynamicUniformStorage<MaskUniform> TRANSPARENT_MASK_UNIFORMS = new DynamicUniformStorage<>("flywheel:lod_fade_mask_transparent", MaskUniform.SIZE, 1);

	private static @Nullable GpuTexture mask;
	private static @Nullable GpuTextureView maskView;

	private static final GpuTexture[] terrain = new GpuTexture[3];
	private static final GpuTextureView[] terrainViews = new GpuTextureView[3];

	/**
	 * Terrain depth is only captured in a frame that follows one in which a fade mask was prepared.
	 */
	private static boolean fadeSeen;
	private static boolean capturing;

	// Whether the opaque (stage 0) and translucent (stage 2) captures happened in the current frame.
	private static boolean opaqueCaptured;
	private static boolean translucentCaptured;

	private LodDepthPass() {
	}

	/**
	 * Draws the LoD depth into the main render target's depth attachment.
	 */
	static void draw(GpuTextureView lodDepth, Matrix4fc lodInverseViewProjection, Matrix4fc viewProjection, float lodFarDepth, boolean lodZeroToOne) {
		var render = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		// Each storage holds one uniform; ending the frame first recycles its slot before this
		// frame's write.
		DEPTH_UNIFORMS.endFrame();
		var dynUniform = DEPTH_UNIFORMS.writeUniform(new DepthUniform(lodInverseViewProjection, viewProjection, lodFarDepth, lodZeroToOne, RenderSystem.getDevice().getDeviceInfo().isZZeroToOne(), vanillaRadius()));

		try (var pass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(RenderPassDescriptor.create(() -> "flywheel:lod_depth")
						.withColorAttachment(render.getColorTextureView())
						.withDepthAttachment(render.getDepthTextureView())
						.withRenderArea(new RenderPass.RenderArea(0, 0, render.width, render.height)))) {
			pass.setPipeline(DEPTH);
			pass.bindTexture("LodDepthSampler", lodDepth, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.setUniform("LodDepth", dynUniform);
			pass.draw(3, 1, 0, 0);
		}
	}

	/**
	 * Copies the main depth into the stage's capture texture, recreating it when the size or format
	 * changed. Stage 0 starts a new frame and resets the capture flags.
	 */
	static void captureTerrain(int stage) {
		if (stage == 0) {
			// Captures for this frame are taken only if the last frame prepared a fade mask;
			// fadeSeen is reset so it must be set again.
			capturing = fadeSeen;
			fadeSeen = false;
			opaqueCaptured = false;
			translucentCaptured = false;
		}
		if (!capturing) {
			return;
		}
		var render = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		var depth = render.getDepthTexture();
		// Stage selects the slot: 0 for opaque terrain, 2 for after translucent; 1 is bound as
		// before-translucent.
		var captured = terrain[stage];
		// The copy needs matching size and format, so any mismatch recreates the capture texture.
		if (captured == null || captured.getWidth(0) != render.width || captured.getHeight(0) != render.height || captured.getFormat() != depth.getFormat()) {
			if (captured != null) {
				// The old view is closed before its texture so no view outlives the texture it
				// points at.
				terrainViews[stage].close();
				captured.close();
			}
			captured = terrain[stage] = RenderSystem.getDevice().createTexture("flywheel:lod_terrain_depth_" + stage, GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING, depth.getFormat(), render.width, render.height, 1, 1);
			terrainViews[stage] = RenderSystem.getDevice().createTextureView(captured);
		}
		RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(depth, captured, 0, 0, 0, 0, 0, render.width, render.height);
		opaqueCaptured |= stage == 0;
		translucentCaptured |= stage == 2;
	}

	/**
	 * Bakes the fade mask from the main depth and the captured terrain depths. Where a capture is
	 * missing this frame, the opaque capture or the current main depth stands in for it.
	 */
	static void prepareFadeMask(boolean transparent, Matrix4fc inverseViewProjection) {
		// Marks the frame so the next frame's stage 0 turns capturing on.
		fadeSeen = true;
		var render = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		if (mask == null || mask.getWidth(0) != render.width || mask.getHeight(0) != render.height) {
			if (mask != null) {
				maskView.close();
				mask.close();
			}
			mask = RenderSystem.getDevice().createTexture("flywheel:lod_fade_mask", GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING, GpuFormat.R32_FLOAT, render.width, render.height, 1, 1);
			maskView = RenderSystem.getDevice().createTextureView(mask);
		}
		// Opaque and transparent masks keep separate uniform storage, so both can be prepared in
		// one frame without overwriting each other.
		var uniforms = transparent ? TRANSPARENT_MASK_UNIFORMS : OPAQUE_MASK_UNIFORMS;
		uniforms.endFrame();
		var dynUniform = uniforms.writeUniform(new MaskUniform(inverseViewProjection, RenderSystem.getDevice().getDeviceInfo().isZZeroToOne(), vanillaRadius(), opaqueCaptured));
		try (var pass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(RenderPassDescriptor.create(() -> "flywheel:lod_fade_mask")
						.withColorAttachment(maskView)
						.withRenderArea(new RenderPass.RenderArea(0, 0, render.width, render.height)))) {
			pass.setPipeline(MASK);
			var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
			pass.bindTexture("DepthSampler", render.getDepthTextureView(), nearest);
			// Without an opaque capture the live main depth stands in; the shader is told through
			// terrainCaptured.
			var opaqueTerrain = opaqueCaptured ? terrainViews[0] : render.getDepthTextureView();
			pass.bindTexture("TerrainSampler", opaqueTerrain, nearest);
			// Before- and after-translucent fall back together to the opaque texture when the
			// translucent capture is missing.
			pass.bindTexture("BeforeTranslucentSampler", translucentCaptured ? terrainViews[1] : opaqueTerrain, nearest);
			pass.bindTexture("AfterTranslucentSampler", translucentCaptured ? terrainViews[2] : opaqueTerrain, nearest);
			pass.setUniform("LodFadeMask", dynUniform);
			pass.draw(3, 1, 0, 0);
		}
	}

	/**
	 * The fade mask texture (see {@link #prepareFadeMask prepareFadeMask}); null until one has been
	 * prepared.
	 */
	static GpuTexture fadeMask() {
		return mask;
	}

	private record DepthUniform(Matrix4fc lodInverseViewProjection, Matrix4fc viewProjection, float lodFarDepth, boolean lodZeroToOne, boolean zeroToOne, float vanillaRadius) implements DynamicUniformStorage.DynamicUniform {
		/**
		 * The field order here must match write() and the shader's uniform block layout.
		 */
		static final int SIZE = new Std140SizeCalculator()
				.putMat4f()
				.putMat4f()
				.putFloat()
				.putInt()
				.putInt()
				.putFloat()
				.get();

		@Override
		public void write(ByteBuffer buffer) {
			Std140Builder.intoBuffer(buffer)
					.putMat4f(lodInverseViewProjection)
					.putMat4f(viewProjection)
					.putFloat(lodFarDepth)
					.putInt(lodZeroToOne ? 1 : 0)
					.putInt(zeroToOne ? 1 : 0)
					.putFloat(vanillaRadius);
		}
	}

	private record MaskUniform(Matrix4fc inverseViewProjection, boolean zeroToOne, float vanillaRadius, boolean terrainCaptured) implements DynamicUniformStorage.DynamicUniform {
		static final int SIZE = new Std140SizeCalculator()
				.putMat4f()
				.putInt()
				.putFloat()
				.putInt()
				.get();

		@Override
		public void write(ByteBuffer buffer) {
			Std140Builder.intoBuffer(buffer)
					.putMat4f(inverseViewProjection)
					.putInt(zeroToOne ? 1 : 0)
					.putFloat(vanillaRadius)
					.putInt(terrainCaptured ? 1 : 0);
		}
	}

	/**
	 * The vanilla render distance in blocks, padded by two chunk diagonals.
	 */
	private static float vanillaRadius() {
		var mc = Minecraft.getInstance();
		// The padding is two chunk diagonals; at 12 chunks this gives (12 + 2.83) * 16, about 237
		// blocks.
		return (mc.options.getEffectiveRenderDistance() + 2 * Mth.SQRT_OF_TWO) * 16;
	}
}
