package dev.engine_room.flywheel.backend.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.texture.TextureAtlas;

/**
 * Access to the per-frame chunk section data and the block atlas used when replaying
 * the translucent terrain layer.
 */
public final class ChunkReplayData {
	private ChunkReplayData() {
	}

	/**
	 * @return the block atlas texture view.
	 */
	public static GpuTextureView textureView() {
		// Looked up on each call rather than cached, so it follows the atlas currently registered
		// with the texture manager.
		return Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
	}

	/**
	 * Largest index count any section needs this frame; zero means no indexed draw is issued.
	 */
	public static int maxIndices(ChunkSectionsToRender sections) {
		return sections.maxIndicesRequired;
	}

	public static GpuBufferSlice terrainUniform(ChunkSectionsToRender sections) {
		return sections.terrainTransformUBO;
	}

	/** Draws the translucent layer onto the pass; no index buffer is bound when no indices are needed. */
	public static void replay(RenderPass pass, ChunkSectionsToRender sections, RenderPipeline separate, RenderPipeline indirect) {
		RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		// With zero indices the buffer and its type are both passed as null, so the render call
		// sees either a matching pair or no index binding.
		GpuBuffer indexBuffer = sections.maxIndicesRequired == 0 ? null : indices.getBuffer();
		IndexType indexType = sections.maxIndicesRequired == 0 ? null : indices.type();
		// The terrain transform uniform is bound before the layer is drawn, since the draws read
		// it.
		pass.setUniform("TerrainUniform", sections.terrainTransformUBO);
		sections.render(ChunkSectionLayer.TRANSLUCENT, pass, indexBuffer, indexType, separate, indirect);
	}

	public static List<RenderPass.Draw<GpuBufferSlice[]>> separateDraws(ChunkSectionsToRender sections) {
		// The raw List cast retypes the per-layer draw list to slice-array uniforms; the result is
		// null when the map has no translucent entry.
		return (List) separate(sections).drawsPerLayer.get(ChunkSectionLayer.TRANSLUCENT);
	}

	public static GpuBufferSlice[] separateInfos(ChunkSectionsToRender sections) {
		return separate(sections).chunkSectionInfos;
	}

	/** Views the sections as their separate-draw form. */
	private static ChunkSectionsToRender.DrawSeparate separate(ChunkSectionsToRender sections) {
		// The double cast through Object lets the compiler accept a cast between types it cannot
		// relate; a sections object that is not a DrawSeparate throws ClassCastException here.
		return (ChunkSectionsToRender.DrawSeparate) (Object) sections;
	}
}
