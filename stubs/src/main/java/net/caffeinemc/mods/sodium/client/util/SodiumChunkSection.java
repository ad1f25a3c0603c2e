// Stand-in for Sodium's SodiumChunkSection: the frame's chunk sections the game's level renderer draws, Sodium drawing its terrain in their place.
package net.caffeinemc.mods.sodium.client.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.*;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.minecraft.client.renderer.chunk.*;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

public class SodiumChunkSection extends ChunkSectionsToRender {
	private final SodiumWorldRenderer renderer;
	private final ChunkRenderMatrices matrices;
	/** The camera position. */
	private final double x;
	private final double y;
	private final double z;
	/** The Improved Transparency stage renderOit is drawing; null outside it. */
	private OitStage oitStage;

	public SodiumChunkSection(SodiumWorldRenderer renderer, ChunkRenderMatrices matrices, double x, double y, double z, int maxIndicesRequired,
			GpuBufferSlice terrainTransformUBO, GpuTextureView lightmap) {
		super(maxIndicesRequired, terrainTransformUBO, lightmap);
		this.renderer = renderer;
		this.matrices = matrices;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Sodium draws the group's terrain (translucent only inside renderOit's stage pass). */
	@Override
	public void renderGroup(ChunkSectionLayerGroup group, RenderPass renderPass, GpuSampler sampler, GpuTextureView blockAtlas, boolean farthestFirst) {
		renderer.drawChunkLayer(renderPass, group, matrices, x, y, z, sampler, oitStage);
	}

	/** The translucent group at the stage, in the stage's pass. */
	@Override
	public void renderOit(GpuSampler sampler, OitStage stage, OitRenderPassProvider.Parameters parameters, GpuTextureView blockAtlas, GpuTextureView lightmap) {
		try (var pass = OitRenderPassProvider.createRenderPass(stage, () -> "Sodium translucent terrain", parameters)) {
			oitStage = stage;
			renderGroup(ChunkSectionLayerGroup.TRANSLUCENT, pass, sampler, blockAtlas, true);
		} finally {
			oitStage = null;
		}
	}

	/** Sodium's geometry draws only with its own pipelines: the layer's group is drawn as renderGroup draws it. */
	@Override
	protected void drawLayer(ChunkSectionLayer layer, RenderPass renderPass, GpuBuffer indexBuffer, IndexType indexType, RenderPipeline pipeline, boolean farthestFirst) {
		var group = layer == ChunkSectionLayer.SOLID ? ChunkSectionLayerGroup.OPAQUE : ChunkSectionLayerGroup.TRANSLUCENT;
		renderGroup(group, renderPass, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), null, farthestFirst);
	}
}
