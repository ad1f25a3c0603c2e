// Stand-in for modern Minecraft's ChunkSectionsToRender: one frame's visible chunk section meshes per layer, with the frame's terrain transform, drawn into the main pass (opaque) or through Improved Transparency (translucent).
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

public abstract class ChunkSectionsToRender {
	/** The most indices one section draw needs (6 per quad); 0 when nothing is drawn. */
	public final int maxIndicesRequired;
	/** {@code TerrainUniform {mat4 ModelViewMat}}: the camera's rotation. */
	public final GpuBufferSlice terrainTransformUBO;
	private final GpuTextureView lightmap;

	protected ChunkSectionsToRender(int maxIndicesRequired, GpuBufferSlice terrainTransformUBO, GpuTextureView lightmap) {
		this.maxIndicesRequired = maxIndicesRequired;
		this.terrainTransformUBO = terrainTransformUBO;
		this.lightmap = lightmap;
	}

	/**
	 * Draws the group's layers into the open pass with the atlas and lightmap bound; sections
	 * nearest first, or farthest first when asked. Only the solid layer has a plain-pass pipeline:
	 * the translucent group draws nothing here, translucency goes through renderOit.
	 */
	public void renderGroup(ChunkSectionLayerGroup group, RenderPass renderPass, GpuSampler sampler, GpuTextureView blockAtlas, boolean farthestFirst) {
		bind(renderPass, sampler, blockAtlas, lightmap);
		var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		if (group.layers().contains(ChunkSectionLayer.SOLID)) {
			drawLayer(ChunkSectionLayer.SOLID, renderPass, maxIndicesRequired == 0 ? null : indices.getBuffer(), indices.type(), RenderPipelines.SOLID_TERRAIN,
					farthestFirst);
		}
	}

	/** The translucent layer's draw for one Improved Transparency stage, in a pass of its own opened for the stage. */
	public void renderOit(GpuSampler sampler, OitStage stage, OitRenderPassProvider.Parameters parameters, GpuTextureView blockAtlas, GpuTextureView lightmap) {
		try (var pass = OitRenderPassProvider.createRenderPass(stage, () -> "Translucent terrain", parameters)) {
			bind(pass, sampler, blockAtlas, lightmap);
			var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
			var pipeline = RenderPipelines.TRANSLUCENT_TERRAIN_OIT.forStage(stage);
			render(ChunkSectionLayer.TRANSLUCENT, pass, maxIndicesRequired == 0 ? null : indices.getBuffer(), indices.type(), pipeline, pipeline);
		}
	}

	/**
	 * Draws the layer's sections into the pass (TerrainUniform and the samplers bound by the
	 * caller); nothing without an index buffer. This form draws section by section with the
	 * separate pipeline; a multi-draw form would use the indirect one.
	 */
	public void render(ChunkSectionLayer layer, RenderPass renderPass, GpuBuffer indexBuffer, IndexType indexType, RenderPipeline separatePipeline,
			RenderPipeline indirectPipeline) {
		drawLayer(layer, renderPass, indexBuffer, indexType, separatePipeline, false);
	}

	protected abstract void drawLayer(ChunkSectionLayer layer, RenderPass renderPass, GpuBuffer indexBuffer, IndexType indexType,
			RenderPipeline pipeline, boolean farthestFirst);

	private void bind(RenderPass pass, GpuSampler sampler, GpuTextureView blockAtlas, GpuTextureView lightmap) {
		pass.setUniform("TerrainUniform", terrainTransformUBO);
		pass.setUniform("Sampler0", blockAtlas, sampler);
		pass.setUniform("Sampler2", lightmap, sampler);
	}

	/** Each section drawn on its own, with its {@code ChunkSection {vec4 SectionOffset}} block. */
	public static final class DrawSeparate extends ChunkSectionsToRender {
		/** Per layer, the sections' draws, nearest first. */
		public final Map<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> drawsPerLayer;
		/** Per section: its origin less the camera position. */
		public final GpuBufferSlice[] chunkSectionInfos;

		public DrawSeparate(int maxIndicesRequired, GpuBufferSlice terrainTransformUBO, GpuTextureView lightmap,
				Map<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> drawsPerLayer, GpuBufferSlice[] chunkSectionInfos) {
			super(maxIndicesRequired, terrainTransformUBO, lightmap);
			this.drawsPerLayer = drawsPerLayer;
			this.chunkSectionInfos = chunkSectionInfos;
		}

		@Override
		protected void drawLayer(ChunkSectionLayer layer, RenderPass renderPass, GpuBuffer indexBuffer, IndexType indexType, RenderPipeline pipeline,
				boolean farthestFirst) {
			var draws = drawsPerLayer.getOrDefault(layer, List.of());
			if (indexBuffer == null || draws.isEmpty()) {
				return;
			}
			renderPass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			renderPass.setIndexBuffer(indexBuffer, indexType);
			for (int i = 0; i < draws.size(); i++) {
				var draw = draws.get(farthestFirst ? draws.size() - 1 - i : i);
				draw.uniformUploader().accept(chunkSectionInfos, renderPass);
				renderPass.setVertexBuffer(draw.slot(), draw.vertexBuffer());
				renderPass.drawIndexed(draw.indexCount(), 1, 0, 0, 0);
			}
		}
	}
}
