// Stand-in for Distant Horizons' LoD renderer: after the game's opaque stage, draws far terrain (64-block tiles out to DH's distance) into its own colour and depth target, fires the render events, applies the LoDs over the game's sky and has the game's terrain faded into them.
package com.seibel.distanthorizons.core.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.*;
import com.mojang.renderpearl.api.textures.*;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.*;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.interfaces.render.*;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.*;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.*;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.common.render.blaze.postProcessing.BlazeVanillaFadeRenderer;
import com.seibel.distanthorizons.core.DhClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.*;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class LodRenderer implements IDhApiRenderProxy {
	public static final LodRenderer INSTANCE = new LodRenderer();
	private static final int TILE = 64;
	/** LoD colour over a copy of the game's colour (shader distanthorizons:core/lod_apply). */
	private static final RenderPipeline APPLY = RenderPipeline.builder()
			.withLocation(Identifier.fromNamespaceAndPath("distanthorizons", "pipeline/lod_apply")).withVertexShader("core/screenquad")
			.withFragmentShader(Identifier.fromNamespaceAndPath("distanthorizons", "core/lod_apply"))
			.withBindGroupLayout(BindGroupLayouts.samplers("LodColor", "LodDepth", "McColor", "McDepth"))
			.withBindGroupLayout(BindGroupLayout.builder().withUniform("DhApply", UniformType.UNIFORM_BUFFER).build())
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0xF))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withCull(false).build();

	/** The LoDs' colour and depth (D32F), the main target's size. */
	private volatile RenderTarget lod;
	/** The game's colour, copied for each apply. */
	private RenderTarget copy;
	private QuadBuilder.Mesh mesh;
	private ClientLevel meshLevel;
	private Matrix4fc mcProjection;

	private LodRenderer() {
	}

	/** The game's projection of this frame, as it hands it to RenderSystem. */
	public void setMcProjection(Matrix4fc projection) {
		mcProjection = new Matrix4f(projection);
	}

	/** This frame's LoDs, after the game's opaque stage. */
	public void render() {
		var minecraft = Minecraft.getInstance();
		var level = minecraft.level;
		if (level == null || mcProjection == null || !DhClient.INSTANCE.renderingEnabled().getValue()) {
			return;
		}
		var main = minecraft.gameRenderer.mainRenderTarget();
		if (lod == null || lod.width != main.width || lod.height != main.height) {
			close();
			copy = new RenderTarget("Distant Horizons apply", main.width, main.height, false);
			lod = new RenderTarget("Distant Horizons LoD", main.width, main.height, true);
		}
		if (level != meshLevel) {
			if (mesh != null) {
				mesh.close();
			}
			mesh = buildMesh(minecraft, level);
			meshLevel = level;
		}
		var device = RenderSystem.getDevice();
		var camera = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
		// The game's field of view and reversed depth (LoDs draw with its pipelines), with DH's own near and far planes.
		boolean zeroToOne = device.getDeviceInfo().isZZeroToOne();
		var dhProjection = GameRenderer.reverseDepth(new Matrix4f().perspective(mcProjection.perspectiveFov(), mcProjection.m11() / mcProjection.m00(), 4.0F,
				distance() * 2.0F, zeroToOne), zeroToOne);
		var params = new RenderParams(EDhApiRenderPass.OPAQUE, mcProjection, camera.viewRotation, dhProjection);
		var clear = upload(ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).putFloat(16, 0.0F));
		var projection = upload(dhProjection.get(ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder())));
		var transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(camera.viewRotation)
				.translate((float) -camera.pos.x, (float) -camera.pos.y, (float) -camera.pos.z));
		try (var pass = device.createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "Distant Horizons LoDs")
				.withColorAttachment(lod.getColorTextureView()).withDepthAttachment(lod.getDepthTextureView()).build())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.CLEAR_MAIN));
			pass.setUniform("Clear", clear);
			pass.draw(3, 1, 0, 0);
			pass.setUniform("Projection", projection);
			if (mesh != null) {
				mesh.drawFeature(pass, RenderPipelines.SOLID_ENTITY, transform);
			}
		}

		var beforeApply = new DhApiCancelableEventParam<DhApiRenderParam>(params);
		DhApi.events.handlers(DhApiBeforeApplyShaderRenderEvent.class).forEach(handler -> handler.beforeRender(beforeApply));
		if (!beforeApply.isEventCanceled()) {
			// Over the sky only: no fade distance reaches the game's terrain.
			apply(params, main.getDepthTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), 1.0F, 1.0E30F, 2.0E30F);
		}
		DhApi.events.handlers(DhApiAfterRenderEvent.class).forEach(handler -> handler.afterRender(new DhApiEventParam<>(null)));
		BlazeVanillaFadeRenderer.INSTANCE.render(params);
	}

	/**
	 * LoD colour over the game's colour where LoDs were drawn: by skyAlpha where the game's depth
	 * is 0 (its sky), else by the camera distance that depth gives, 0 at fadeStart to 1 at fadeEnd.
	 */
	public void apply(RenderParams params, GpuTextureView mcDepth, GpuSampler mcDepthSampler, float skyAlpha, float fadeStart, float fadeEnd) {
		var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		var encoder = RenderSystem.getDevice().createCommandEncoder();
		encoder.copyTextureToTexture(main.getColorTexture(), copy.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
		var data = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder());
		Std140Builder.intoBuffer(data).putMat4f(params.mcInverseViewProjection).putFloat(fadeStart)
				.putFloat(fadeEnd).putFloat(skyAlpha).putInt(RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1 : 0);
		var uniform = upload(data.clear());
		var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		try (var pass = encoder.createRenderPass(RenderPassDescriptor.builder(() -> "Distant Horizons apply").withColorAttachment(main.getColorTextureView()).build())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(APPLY));
			pass.setUniform("LodColor", lod.getColorTextureView(), nearest);
			pass.setUniform("LodDepth", lod.getDepthTextureView(), nearest);
			pass.setUniform("McColor", copy.getColorTextureView(), nearest);
			pass.setUniform("McDepth", mcDepth, mcDepthSampler);
			pass.setUniform("DhApply", uniform);
			pass.draw(3, 1, 0, 0);
		}
	}

	/** DH's distance in blocks. */
	private static float distance() {
		return DhClient.INSTANCE.chunkRenderDistance().getValue() * 16.0F;
	}

	/** Tiles around the level's middle from the game's render distance out to DH's, sinking with distance (to show below the horizon). */
	private static QuadBuilder.Mesh buildMesh(Minecraft minecraft, ClientLevel level) {
		var white = ((TextureAtlas) minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS)).getSprite("white");
		var quads = new QuadBuilder();
		float inner = minecraft.options.getEffectiveRenderDistance() * 16.0F;
		int reach = (int) distance() / TILE;
		// This stub draws generated boxes with a sine-wave height, unlike DH, whose LoDs show the
		// world's own terrain.
		for (int tx = -reach; tx < reach; tx++) {
			for (int tz = -reach; tz < reach; tz++) {
				float x = level.sizeX() / 2.0F + tx * TILE;
				float z = level.sizeZ() / 2.0F + tz * TILE;
				float r = (float) Math.hypot((tx + 0.5F) * TILE, (tz + 0.5F) * TILE);
				if (r >= inner && r <= distance()) {
					float top = 4.0F - (r - inner) * 0.1F + 6.0F * (float) (Math.sin(x * 0.021) * Math.cos(z * 0.017));
					quads.box(x, top - 32.0F, z, x + TILE, top, z + TILE, top > -10.0F ? 0xFF6DAA45 : top > -40.0F ? 0xFF4E7F34 : 0xFF8A8A8A, white);
				}
			}
		}
		return quads.build("Distant Horizons LoD tiles");
	}

	private static GpuBufferSlice upload(ByteBuffer data) {
		var device = RenderSystem.getDevice();
		return device.createCommandEncoder().transientMemory().uploadGpu(data, device.getDeviceInfo().limits().minUniformOffsetAlignment(), data.remaining());
	}

	@Override
	public EDhApiRenderingEngine getRenderingEngine() {
		return EDhApiRenderingEngine.BLAZE_3D;
	}

	@Override
	public DhApiResult<IDhApiBlazeTextureWrapper> getDhDepthTextureBlazeWrapper() {
		var target = lod;
		return target == null ? DhApiResult.createFail("Distant Horizons has not rendered yet")
				: DhApiResult.createSuccess(() -> new Object[] {target.getDepthTexture(), target.getDepthTextureView()});
	}

	@Override
	public DhApiResult<Integer> getDhDepthTextureGlId() {
		var target = lod;
		return target != null && target.getDepthTexture() instanceof GlTexture texture ? DhApiResult.createSuccess(texture.glId())
				: DhApiResult.createFail(target == null ? "Distant Horizons has not rendered yet" : "The device is not OpenGL");
	}

	@Override
	public DepthDirection getDepthDirection() {
		return DepthDirection.FAR_TO_NEAR;
	}

	@Override
	public EDhApiDepthRange getDepthRange() {
		return RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? EDhApiDepthRange.ZERO_TO_POS_ONE : EDhApiDepthRange.NEG_ONE_TO_POS_ONE;
	}

	/** Frees the targets, the tiles and the fade's wrapper (the game closes its renderer, or the size changed). */
	public void close() {
		BlazeVanillaFadeRenderer.INSTANCE.mcDepthTextureWrapper.close();
		if (mesh != null) {
			mesh.close();
			mesh = null;
			meshLevel = null;
		}
		if (lod != null) {
			lod.destroyBuffers();
			copy.destroyBuffers();
			lod = null;
		}
	}
}
