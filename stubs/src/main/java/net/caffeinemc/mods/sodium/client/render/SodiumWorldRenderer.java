// Stand-in for Sodium's SodiumWorldRenderer: takes over the game's chunk rendering: meshes the level into regions, prepares each frame's terrain and draws the chunk layer groups.
package net.caffeinemc.mods.sodium.client.render;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.client.render.chunk.*;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.caffeinemc.mods.sodium.client.util.SodiumChunkSection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.jspecify.annotations.Nullable;
import org.joml.*;

public class SodiumWorldRenderer {
	private static @Nullable SodiumWorldRenderer instance;

	private final ShaderChunkRenderer chunkRenderer = new ShaderChunkRenderer(ChunkVertexType.COMPACT);
	private final UniformBufferManager uniformBufferManager = new UniformBufferManager();
	private final SharedQuadIndexBuffer indexBuffer = new SharedQuadIndexBuffer(SharedQuadIndexBuffer.IndexFormat.INTEGER);
	/** Null without a level. */
	private @Nullable RenderSectionManager renderSectionManager;
	private FogParameters lastFogParameters = FogParameters.NONE;

	public SodiumWorldRenderer() {
		instance = this;
	}

	/** The renderer of the game's level renderer, if there is one. */
	public static @Nullable SodiumWorldRenderer instanceNullable() {
		return instance;
	}

	/** Meshes the level's sections (none without a level), freeing the old ones. */
	public void setLevel(@Nullable ClientLevel level, TextureAtlas atlas) {
		if (renderSectionManager != null) {
			renderSectionManager.delete();
			renderSectionManager = null;
		}
		if (level != null) {
			renderSectionManager = new RenderSectionManager(level, atlas, ChunkVertexType.COMPACT);
			uniformBufferManager.uploadSectionTimes(renderSectionManager.sectionTimes());
		}
	}

	/** The fog the frames are drawn with from now on. */
	public void setFogParameters(FogParameters fog) {
		lastFogParameters = fog;
	}

	/** The frame's terrain seen from the camera: sections within render distance listed, uniforms written, drawn by the returned sections. */
	public SodiumChunkSection prepare(Vector3dc camera, Matrix4fc viewRotation, GpuTextureView lightmap, int renderDistance) {
		SpriteUtil.INSTANCE.beginFrame();
		var transform = new CameraTransform(camera.x(), camera.y(), camera.z());
		var matrices = new ChunkRenderMatrices(new Matrix4f(viewRotation).translate(-transform.fracX, -transform.fracY, -transform.fracZ));
		uniformBufferManager.update(matrices, lastFogParameters);
		int maxIndices = renderSectionManager == null ? 0 : renderSectionManager.update(camera, renderDistance);
		indexBuffer.ensureCapacity(maxIndices);
		return new SodiumChunkSection(this, matrices, camera.x(), camera.y(), camera.z(), maxIndices, uniformBufferManager.getUniformBuffer().slice(0, 64), lightmap);
	}

	/** Draws the group's terrain into the open pass at the camera: opaque, or translucent at an Improved Transparency stage (the only way it is drawn). */
	public void drawChunkLayer(RenderPass pass, ChunkSectionLayerGroup group, ChunkRenderMatrices matrices, double x, double y, double z, GpuSampler sampler,
			@Nullable OitStage oitStage) {
		var terrainPass = group == ChunkSectionLayerGroup.OPAQUE ? DefaultTerrainRenderPasses.SOLID : DefaultTerrainRenderPasses.TRANSLUCENT;
		if (renderSectionManager == null || terrainPass.translucent() && oitStage == null) {
			return;
		}
		var minecraft = Minecraft.getInstance();
		var atlas = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
		pass.setUniform("ChunkData", uniformBufferManager.getUniformBuffer().slice());
		pass.setUniform("Sampler0", atlas, sampler);
		pass.setUniform("Sampler2", minecraft.gameRenderer.lightmap(), sampler);
		// A 64th of a texel, so nearest sampling at a sprite's edge stays inside the sprite.
		chunkRenderer.render(pass, renderSectionManager.getRenderLists(), terrainPass, oitStage, new CameraTransform(x, y, z), indexBuffer, 1.0F / (64 * atlas.getWidth(0)));
	}

	public void close() {
		setLevel(null, null);
		uniformBufferManager.delete();
		indexBuffer.delete();
		if (instance == this) {
			instance = null;
		}
	}
}
