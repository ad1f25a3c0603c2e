// Stand-in for modern Minecraft's LevelRenderer: renders the level each frame: the opaque stage (terrain, then features) in one main pass, then Improved Transparency's three stages over translucent terrain, features, border, weather and clouds, composited onto main.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.fabricmc.fabric.impl.client.rendering.level.LevelRenderContextImpl;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public class LevelRenderer {
	/** The sky colour main is cleared to. */
	static final Vector4fc SKY = new Vector4f(0.47F, 0.65F, 1.0F, 1.0F);

	private final GameRenderer gameRenderer;
	private final TextureManager textureManager;
	private final OptionsRenderState optionsRenderState;
	private final LevelRenderState levelRenderState;
	private final CloudRenderer cloudRenderer = new CloudRenderer();
	private final WorldBorderRenderer worldBorderRenderer = new WorldBorderRenderer();
	private final WeatherEffectRenderer weatherEffectRenderer = new WeatherEffectRenderer();
	private final LevelTargetBundle targets;
	/** This frame's sections within render distance. */
	private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
	private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
	private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
	/** Fabric API's context of the level frame, handed to its level render events. */
	private final LevelRenderContextImpl renderContext = new LevelRenderContextImpl();
	/** Where Improved Transparency's result is composited before it is copied onto main. */
	private final RenderTarget compositeTarget;
	/** How chunk layers sample the block atlas and lightmap. */
	public GpuSampler chunkLayerSampler;
	private ClientLevel level;

	public LevelRenderer(Minecraft minecraft, GameRenderer gameRenderer) {
		this.gameRenderer = gameRenderer;
		textureManager = minecraft.getTextureManager();
		optionsRenderState = gameRenderer.gameRenderState().optionsRenderState;
		levelRenderState = gameRenderer.gameRenderState().levelRenderState;
		var main = gameRenderer.mainRenderTarget();
		targets = new LevelTargetBundle(main);
		compositeTarget = new RenderTarget("OIT composite", main.width, main.height, false);
		chunkLayerSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
	}

	/** The level to render (null: none); its sections are meshed anew. */
	public void setLevel(ClientLevel level) {
		this.level = level;
		sectionRenderDispatcher.rebuildAll(level, atlas());
	}

	/**
	 * One frame of the level: the render state extracted and the frame's meshes and uniforms
	 * prepared (all buffer writes happen here, before any pass), then the opaque stage and
	 * Improved Transparency.
	 */
	public void renderLevel() {
		if (level == null) {
			return;
		}
		var camera = levelRenderState.cameraRenderState;
		extractLevel();
		double reach = (optionsRenderState.renderDistance + 1) * 16.0;
		visibleSections.clear();
		for (var section : sectionRenderDispatcher.sections()) {
			// Only distance decides visibility here; the game also culls sections outside the view
			// frustum and behind occlusion.
			if (section.distanceSquared(camera.pos) <= reach * reach) {
				visibleSections.add(section);
			}
		}
		var view = new Matrix4f(camera.viewRotation).translate((float) -camera.pos.x, (float) -camera.pos.y, (float) -camera.pos.z);
		GpuBufferSlice levelTransform = RenderSystem.getDynamicUniforms().writeTransform(view);
		var atlas = atlas();
		ChunkSectionsToRender chunkSectionsToRender = sectionRenderDispatcher.prepare(visibleSections, camera.pos, camera.viewRotation, gameRenderer.lightmap());
		FeatureRenderDispatcher.PreparedFrame preparedFrame = featureRenderDispatcher.prepare(level, levelTransform, atlas);
		cloudRenderer.prepare(optionsRenderState.cloudStatus, levelRenderState.cloudColor, level.getGameTime(), levelTransform, atlas);
		worldBorderRenderer.prepare(levelRenderState.worldBorderRenderState, level.getMinY(), level.getMaxY() + 16, levelTransform, atlas);
		weatherEffectRenderer.prepare(levelRenderState.weatherRenderState, levelTransform, atlas);
		renderOpaque(chunkSectionsToRender, preparedFrame);
		executeOit(chunkSectionsToRender, preparedFrame);
	}

	/** Cloud colour, world border and rain columns of this frame. */
	private void extractLevel() {
		var camera = levelRenderState.cameraRenderState.pos;
		// A fixed colour, whereas the game's cloud colour follows the time of day and rain.
		levelRenderState.cloudColor = optionsRenderState.cloudStatus == CloudStatus.OFF ? 0 : 0xCCFFFFFF;
		var border = levelRenderState.worldBorderRenderState;
		// A fixed 40-block square round the level's middle; the game takes the border from the
		// level's world border.
		border.minX = level.sizeX() / 2.0 - 20.0;
		border.maxX = level.sizeX() / 2.0 + 20.0;
		border.minZ = level.sizeZ() / 2.0 - 20.0;
		border.maxZ = level.sizeZ() / 2.0 + 20.0;
		border.color = 0x6640A0FF;
		var weather = levelRenderState.weatherRenderState;
		weather.intensity = level.getRainLevel();
		weather.rainColumns.clear();
		var blocksRain = Heightmap.Types.MOTION_BLOCKING.isOpaque();
		// A strip on the +z side of the camera, every second block; the game covers a square round
		// the camera on every block.
		for (int x = (int) camera.x - 6; x <= camera.x + 6; x += 2) {
			for (int z = (int) camera.z + 4; z <= camera.z + 14; z += 2) {
				int y = level.getMaxY();
				// Scanned down from the top every frame, where the game reads the MOTION_BLOCKING
				// heightmap.
				while (y > level.getMinY() && !blocksRain.test(level.getBlockState(x, y, z))) {
					y--;
				}
				weather.rainColumns.add(new float[] {x, z, y + 1, y + 12});
			}
		}
	}

	/** The opaque stage: main cleared to the sky (depth 0, the far end of the game's reversed depth), then terrain and features in this one pass. */
	private void renderOpaque(ChunkSectionsToRender chunkSectionsToRender, FeatureRenderDispatcher.PreparedFrame preparedFrame) {
		RenderTarget main = targets.main.get();
		// A fixed sky colour; the game clears to a fog colour that follows biome, time and
		// weather, then draws the sky itself.
		GpuBufferSlice clear = clearValue(SKY, 0.0F);
		RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "Main opaque")
				.withColorAttachment(main.getColorTextureView()).withDepthAttachment(main.getDepthTextureView()).build());
		try {
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.CLEAR_MAIN));
			renderPass.setUniform("Clear", clear);
			renderPass.draw(3, 1, 0, 0);
			executeSolid(chunkSectionsToRender, preparedFrame, renderPass);
		} finally {
			renderPass.close();
		}
	}

	/** Solid terrain (nearest first), then the solid features, into the open pass. */
	private void executeSolid(ChunkSectionsToRender chunkSectionsToRender, FeatureRenderDispatcher.PreparedFrame preparedFrame, RenderPass renderPass) {
		chunkSectionsToRender.renderGroup(ChunkSectionLayerGroup.OPAQUE, renderPass, chunkLayerSampler, atlas().getTextureView(), false);
		preparedFrame.executeSolid(renderPass);
	}

	/**
	 * Improved Transparency: the water masks patch terrain depth, the targets are cleared, and per
	 * stage translucent terrain, then features, border and weather, then (after the bounds cull
	 * in the bounds stage) clouds are drawn; at last the result is composited onto main.
	 */
	private void executeOit(ChunkSectionsToRender chunkSectionsToRender, FeatureRenderDispatcher.PreparedFrame preparedFrame) {
		boolean waterMask = preparedFrame.hasAnyWaterMask();
		RenderTarget main = targets.main.get();
		if (waterMask) {
			executeOitWaterMask(preparedFrame, main);
		}
		var mainDepth = main.getDepthTextureView();
		var bounds = targets.depthBounds.get().getColorTextureView();
		var culled = targets.depthBoundsCulled.get().getColorTextureView();
		var accumulate = targets.accumulate.get().getColorTextureView();
		var transmittance = new GpuTextureView[targets.transmittance.size()];
		for (int i = 0; i < transmittance.length; i++) {
			transmittance[i] = targets.transmittance.get(i).get().getColorTextureView();
		}
		var mainParameters = new OitRenderPassProvider.Parameters(bounds, transmittance, accumulate, mainDepth);
		var terrainParameters = waterMask
				? new OitRenderPassProvider.Parameters(bounds, transmittance, accumulate, targets.oitTerrainWithWaterPatchDepth.get().getDepthTextureView())
				: mainParameters;
		boolean renderClouds = optionsRenderState.cloudStatus != CloudStatus.OFF && ARGB.alpha(levelRenderState.cloudColor) > 0;
		var cloudParameters = renderClouds
				? new OitRenderPassProvider.Parameters(culled, transmittance, accumulate, targets.oitCloudDepth.get().getDepthTextureView())
				: null;

		GpuBufferSlice boundsClear = clearValue(new Vector4f(-1.0E30F, -1.0E30F, 0.0F, 0.0F), 1.0F);
		GpuBufferSlice zeroClear = clearValue(new Vector4f(0.0F, 0.0F, 0.0F, 0.0F), 1.0F);
		clear(bounds, RenderPipelines.CLEAR_RGBA32F, boundsClear);
		for (var view : transmittance) {
			clear(view, RenderPipelines.CLEAR_RGBA16F, zeroClear);
		}
		clear(accumulate, RenderPipelines.CLEAR_RGBA16F, zeroClear);

		var atlas = atlas().getTextureView();
		for (OitStage stage : OitStage.values()) {
			chunkSectionsToRender.renderOit(chunkLayerSampler, stage, terrainParameters, atlas, gameRenderer.lightmap());
			try (var pass = OitRenderPassProvider.createRenderPass(stage, () -> "Features, World Border, Weather", mainParameters)) {
				preparedFrame.executeOit(stage, pass);
				worldBorderRenderer.renderOit(levelRenderState.worldBorderRenderState, levelRenderState.cameraRenderState.pos,
						optionsRenderState.renderDistance * 16, stage, pass);
				weatherEffectRenderer.renderOit(stage, levelRenderState.weatherRenderState, pass);
			}
			if (stage == OitStage.DEPTH_BOUNDS) {
				executeDepthBoundsCull();
				mainParameters.setDepthBoundsTargetView(culled);
				terrainParameters.setDepthBoundsTargetView(culled);
			}
			if (renderClouds) {
				cloudRenderer.renderOit(optionsRenderState.cloudStatus, stage, mainDepth, cloudParameters);
			}
		}
		composite(main, transmittance[0], accumulate);
	}

	/** Copies main depth into the water-patched terrain depth, then draws the water masks into it. */
	protected void executeOitWaterMask(FeatureRenderDispatcher.PreparedFrame preparedFrame, RenderTarget mainTarget) {
		var patched = targets.oitTerrainWithWaterPatchDepth.get();
		try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "OIT water mask")
				.withColorAttachment(patched.getColorTextureView()).withDepthAttachment(patched.getDepthTextureView()).build())) {
			RenderSystem.bindDefaultUniforms(pass);
			pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH));
			pass.setUniform("InSampler", mainTarget.getDepthTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.draw(3, 1, 0, 0);
			preparedFrame.executeWaterMask(pass);
		}
	}

	/** The bounds copied into the culled target, then the covered pixels' bounds widened to a usable range. */
	protected void executeDepthBoundsCull() {
		var bounds = targets.depthBounds.get().getColorTextureView();
		var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "OIT depth bounds cull")
				.withColorAttachment(targets.depthBoundsCulled.get().getColorTextureView())
				.withDepthAttachment(targets.main.get().getDepthTextureView()).build())) {
			RenderSystem.bindDefaultUniforms(pass);
			pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH_BOUNDS));
			pass.setUniform("InSampler", bounds, nearest);
			pass.draw(3, 1, 0, 0);
			pass.setUniform("DepthBoundsSampler", bounds, nearest);
			pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.OIT_DEPTH_BOUNDS_CULL));
			pass.draw(3, 1, 0, 0);
		}
	}

	/** main = main * transmittance + normalised accumulation, through the composite target. */
	private void composite(RenderTarget main, GpuTextureView transmittance, GpuTextureView accumulate) {
		var encoder = RenderSystem.getDevice().createCommandEncoder();
		var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		try (var pass = encoder.createRenderPass(RenderPassDescriptor.builder(() -> "OIT composite").withColorAttachment(compositeTarget.getColorTextureView()).build())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.OIT_COMPOSITE));
			pass.setUniform("MainSampler", main.getColorTextureView(), nearest);
			pass.setUniform("AccumulateSampler", accumulate, nearest);
			pass.setUniform("TransmittanceSampler0", transmittance, nearest);
			pass.draw(3, 1, 0, 0);
		}
		encoder.copyTextureToTexture(compositeTarget.getColorTexture(), main.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
	}

	/** {@code Clear {vec4 ClearColor; vec4 ClearDepth}} in the frame's transient memory. */
	private static GpuBufferSlice clearValue(Vector4fc color, float depth) {
		var data = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
		color.get(data);
		data.putFloat(16, depth).limit(32);
		var device = RenderSystem.getDevice();
		return device.createCommandEncoder().transientMemory().uploadGpu(data, device.getDeviceInfo().limits().minUniformOffsetAlignment(), 32);
	}

	/** Fills a colour target (the device has no clear), in a pass of its own. */
	private static void clear(GpuTextureView target, RenderPipeline pipeline, GpuBufferSlice value) {
		try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "Clear").withColorAttachment(target).build())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			pass.setUniform("Clear", value);
			pass.draw(3, 1, 0, 0);
		}
	}

	private TextureAtlas atlas() {
		return (TextureAtlas) textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS);
	}

	public void close() {
		setLevel(null);
		featureRenderDispatcher.close();
		cloudRenderer.close();
		worldBorderRenderer.close();
		weatherEffectRenderer.close();
		targets.close();
		compositeTarget.destroyBuffers();
	}
}
