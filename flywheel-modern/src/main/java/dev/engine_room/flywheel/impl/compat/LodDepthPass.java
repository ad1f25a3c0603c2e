/*
 * Draws LOD depth into the main render target and builds a per-pixel fade mask. draw runs a
 * full-screen triangle that writes depth sampled from the LOD depth texture into the main depth
 * buffer. captureTerrain copies the main depth at three terrain stages into private textures, but
 * only in frames after a mask was requested. prepareFadeMask renders an R32 float mask from the
 * live depth and those copies, falling back to the live depth for stages not captured. All
 * textures, views and uniform storages are static and freed together by close.
 */
package dev.engine_room.flywheel.impl.compat;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.RenderPipelineCompiler;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.util.Mth;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

final class LodDepthPass {
	/**
	 * Fragments pass where incoming depth is greater than or equal to the stored value, and depth
	 * is written; the zero colour write mask leaves colour untouched.
	 */
	private static final RenderPipeline DEPTH = RenderPipeline.builder(new RenderPipeline.Snippet[0])
			.withLocation(ResourceUtil.rl("pipeline/lod_depth"))
			.withVertexShader("core/screenquad")
			.withFragmentShader(ResourceUtil.rl("core/lod_depth"))
			.withBindGroupLayout(BindGroupLayout.builder()
					.withUniform("LodDepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
					.withUniform("LodDepth", UniformType.UNIFORM_BUFFER).build())
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true, 0.0f, 0.0f))
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
			.withCull(false)
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.build();
	/**
	 * Has no depth state and sets all four channel bits in the write mask, so this pass writes
	 * only the float mask colour.
	 */
	private static final RenderPipeline MASK = RenderPipeline.builder(new RenderPipeline.Snippet[0])
			.withLocation(ResourceUtil.rl("pipeline/lod_fade_mask"))
			.withVertexShader("core/screenquad")
			.withFragmentShader(ResourceUtil.rl("core/lod_fade_mask"))
			.withBindGroupLayout(BindGroupLayout.builder()
					.withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
					.withUniform("TerrainSampler", UniformType.COMBINED_IMAGE_SAMPLER)
					.withUniform("BeforeTranslucentSampler", UniformType.COMBINED_IMAGE_SAMPLER)
					.withUniform("AfterTranslucentSampler", UniformType.COMBINED_IMAGE_SAMPLER)
					.withUniform("LodFadeMask", UniformType.UNIFORM_BUFFER).build())
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 0xf))
			.withCull(false)
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.build();
	private static final DynamicGpuDataStorageMapped<DepthUniform> DEPTH_UNIFORMS =
			new DynamicGpuDataStorageMapped<>("flywheel:lod_depth", DepthUniform.SIZE, 128, 1);
	/**
	 * Opaque and transparent passes each get their own storage, chosen in prepareFadeMask by the
	 * transparent flag.
	 */
	private static final DynamicGpuDataStorageMapped<MaskUniform> OPAQUE_MASK_UNIFORMS =
			new DynamicGpuDataStorageMapped<>("flywheel:lod_fade_mask_opaque", MaskUniform.SIZE, 128, 1);
	private static final DynamicGpuDataStorageMapped<MaskUniform> TRANSPARENT_MASK_UNIFORMS =
			new DynamicGpuDataStorageMapped<>("flywheel:lod_fade_mask_transparent", MaskUniform.SIZE, 128, 1);
	private static @Nullable GpuTexture mask;
	private static @Nullable GpuTextureView maskView;
	/**
	 * Indexed by capture stage 0 to 2; each view belongs to the texture at the same index and is
	 * closed before it.
	 */
	private static final GpuTexture[] terrain = new GpuTexture[3];
	private static final GpuTextureView[] terrainViews = new GpuTextureView[3];
	/**
	 * Latched by prepareFadeMask and consumed at the next stage-0 capture, which copies it into
	 * capturing for that whole frame.
	 */
	private static boolean fadeSeen;
	private static boolean capturing;
	/**
	 * Set by the stage-0 and stage-2 captures respectively and cleared at each stage 0, telling
	 * the mask pass which copies are valid this frame.
	 */
	private static boolean opaqueCaptured;
	private static boolean translucentCaptured;

	static {
		LodCompat.depthInitialized();
	}

	private LodDepthPass() {
	}

	static void warm() {
		RenderPipelineCompiler.precompileNative(DEPTH, true);
		RenderPipelineCompiler.precompileNative(MASK, false);
	}

	/**
	 * The mask is released from Distant Horizons before any texture is closed, and views are
	 * closed before their textures; the flags reset so the next frame starts without captures.
	 */
	static void close() {
		if (mask != null) {
			DistantHorizonsCompat.releaseFadeMaskView(mask);
		}
		DEPTH_UNIFORMS.close();
		OPAQUE_MASK_UNIFORMS.close();
		TRANSPARENT_MASK_UNIFORMS.close();
		if (maskView != null) {
			maskView.close();
			maskView = null;
		}
		for (int i = 0; i < terrainViews.length; i++) {
			if (terrainViews[i] != null) {
				terrainViews[i].close();
				terrainViews[i] = null;
			}
		}
		if (mask != null) {
			mask.close();
			mask = null;
		}
		for (int i = 0; i < terrain.length; i++) {
			if (terrain[i] != null) {
				terrain[i].close();
				terrain[i] = null;
			}
		}
		translucentCaptured = false;
		opaqueCaptured = false;
		capturing = false;
		fadeSeen = false;
	}

	static void draw(
			GpuTextureView lodDepth,
			Matrix4fc lodInverseViewProjection,
			Matrix4fc viewProjection,
			float lodFarDepth,
			boolean lodZeroToOne
	) {
		RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();

		DEPTH_UNIFORMS.endFrame();

		// The device depth range and vanilla radius are read again on every draw, so a
		// render-distance change takes effect on the next call.
		DepthUniform data = new DepthUniform(
				lodInverseViewProjection,
				viewProjection,
				lodFarDepth,
				lodZeroToOne,
				zeroToOne(),
				vanillaRadius()
		);
		GpuBufferSlice uniform = DEPTH_UNIFORMS.writeData(data);

		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(RenderPassDescriptor.builder(() -> "flywheel:lod_depth")
						.withColorAttachment(main.getColorTextureView())
						.withDepthAttachment(main.getDepthTextureView())
						.withRenderArea(new RenderPass.RenderArea(0, 0, main.width, main.height))
						.build())) {
			pass.setPipeline(RenderPipelineCompiler.get(DEPTH));
			pass.setUniform("LodDepthSampler", lodDepth, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.setUniform("LodDepth", uniform);
			// Three vertices and one instance form the full-screen triangle that the screenquad
			// vertex shader expects.
			pass.draw(3, 1, 0, 0);
		}
	}

	static void captureTerrain(int stage) {
		// Stage 0 opens a frame, and capture proceeds only if a mask was prepared since the
		// previous stage 0. For example, a frame that calls prepareFadeMask sets fadeSeen, so the
		// next frame captures; a frame without such a call stops captures in the frame after it.
		if (stage == 0) {
			capturing = fadeSeen;
			fadeSeen = false;
			opaqueCaptured = false;
			translucentCaptured = false;
		}
		if (!capturing) {
			return;
		}
		RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		GpuTexture depth = main.getDepthTexture();
		GpuTexture target = terrain[stage];
		// Reallocated when missing or when the main target's size or depth format changed, because
		// the copy below needs matching dimensions and format.
		if (target == null || target.getWidth(0) != main.width || target.getHeight(0) != main.height || target.getFormat() != depth.getFormat()) {
			if (target != null) {
				terrainViews[stage].close();
				target.close();
			}
			target = terrain[stage] = RenderSystem.getDevice().createTexture("flywheel:lod_terrain_depth_" + stage,
					5,
					depth.getFormat(), main.width, main.height, 1, 1);
			terrainViews[stage] = RenderSystem.getDevice().createTextureView(target);
		}

		// Copies mip 0 from the origin over the whole screen.
		RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(depth, target, 0, 0, 0, 0, 0, main.width, main.height);
		// Stage 1 sets no flag of its own; its texture is bound whenever stage 2 was captured.
		opaqueCaptured |= stage == 0;
		translucentCaptured |= stage == 2;
	}

	static void prepareFadeMask(boolean transparent, Matrix4fc inverseViewProjection) {
		// Marks this frame so the next stage-0 capture starts copying depth.
		fadeSeen = true;
		RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		// Recreated only on a size change, since the format is fixed; the old view is closed
		// before its texture.
		if (mask == null || mask.getWidth(0) != main.width || mask.getHeight(0) != main.height) {
			if (mask != null) {
				maskView.close();
				mask.close();
			}
			mask = RenderSystem.getDevice().createTexture("flywheel:lod_fade_mask",
					12,
					GpuFormat.R32_FLOAT, main.width, main.height, 1, 1);
			maskView = RenderSystem.getDevice().createTextureView(mask);
		}

		DynamicGpuDataStorageMapped<MaskUniform> uniforms = transparent ? TRANSPARENT_MASK_UNIFORMS : OPAQUE_MASK_UNIFORMS;
		uniforms.endFrame();
		// opaqueCaptured also tells the shader whether TerrainSampler holds a copy or the live
		// depth.
		MaskUniform data = new MaskUniform(inverseViewProjection, zeroToOne(), vanillaRadius(), opaqueCaptured);
		GpuBufferSlice uniform = uniforms.writeData(data);
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(RenderPassDescriptor.builder(() -> "flywheel:lod_fade_mask")
						.withColorAttachment(maskView)
						.withRenderArea(new RenderPass.RenderArea(0, 0, main.width, main.height))
						.build())) {
			pass.setPipeline(RenderPipelineCompiler.get(MASK));
			GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
			pass.setUniform("DepthSampler", main.getDepthTextureView(), sampler);
			// Without captures each terrain sampler falls back: the opaque one to the live depth,
			// and both translucent ones to whatever the opaque one resolved to.
			GpuTextureView opaque = opaqueCaptured ? terrainViews[0] : main.getDepthTextureView();
			pass.setUniform("TerrainSampler", opaque, sampler);
			pass.setUniform("BeforeTranslucentSampler", translucentCaptured ? terrainViews[1] : opaque, sampler);
			pass.setUniform("AfterTranslucentSampler", translucentCaptured ? terrainViews[2] : opaque, sampler);
			pass.setUniform("LodFadeMask", uniform);
			pass.draw(3, 1, 0, 0);
		}
	}

	/**
	 * Null until the first prepareFadeMask and again after close.
	 */
	static GpuTexture fadeMask() {
		return mask;
	}

	private static boolean zeroToOne() {
		return RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
	}

	/**
	 * Render distance in chunks plus 2·√2, times 16 blocks; for example, a distance of 12 gives
	 * (12 + 2.828) × 16 ≈ 237.3.
	 */
	private static float vanillaRadius() {
		return (Minecraft.getInstance().options.getEffectiveRenderDistance() + 2.0f * Mth.SQRT_OF_TWO) * 16.0f;
	}

	private record DepthUniform(
			Matrix4fc lodInverseViewProjection,
			Matrix4fc viewProjection,
			float lodFarDepth,
			boolean lodZeroToOne,
			boolean zeroToOne,
			float vanillaRadius
	) implements DynamicGpuDataStorage.DynamicGpuData {
		/**
		 * Must list the same fields in the same order and types as write, with booleans as ints,
		 * or the slot size would not match what write emits.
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

	private record MaskUniform(
			Matrix4fc inverseViewProjection,
			boolean zeroToOne,
			float vanillaRadius,
			boolean terrainCaptured
	) implements DynamicGpuDataStorage.DynamicGpuData {
		/**
		 * Mirrors write field for field, with zeroToOne and terrainCaptured sent as 1 or 0.
		 */
		static final int SIZE = new Std140SizeCalculator().putMat4f().putInt().putFloat().putInt().get();

		@Override
		public void write(ByteBuffer buffer) {
			Std140Builder.intoBuffer(buffer)
					.putMat4f(inverseViewProjection)
					.putInt(zeroToOne ? 1 : 0)
					.putFloat(vanillaRadius)
					.putInt(terrainCaptured ? 1 : 0);
		}
	}
}
