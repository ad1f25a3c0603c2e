// Stand-in for Sodium's ShaderChunkRenderer: Sodium's terrain pipelines (its block shaders with a 20-byte push-constant block; translucent ones as Improved Transparency producers) and the draw of a pass's render lists, region by region.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.*;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.mixin.*;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.vulkan.VK10;

public class ShaderChunkRenderer {
	private static final Identifier BLOCK_SHADER = Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque");
	/** {@code ivec3 RegionOffset; float AlphaCutoff; float TexCoordShrink}. */
	private static final int PUSH_CONSTANT_SIZE = 20;
	/** The terrain uniforms, and the block push constants are read from where they are emulated (OpenGL). */
	private static final BindGroupLayout CHUNK = BindGroupLayout.builder().withUniform("ChunkData", UniformType.UNIFORM_BUFFER)
			.withUniform("_push_constants", UniformType.UNIFORM_BUFFER).build();
	private static final Map<TerrainRenderPass, RenderPipeline> programs = new HashMap<>();
	/** A translucent pass's producers, one per Improved Transparency stage (the game's defines and its producer fragment shader). */
	private static final Map<TerrainRenderPass, OitPipelineSet> oitPrograms = new HashMap<>();

	private final ChunkVertexType vertexType;

	/** Makes the passes' pipelines for the vertex type, in place of an earlier renderer's. */
	public ShaderChunkRenderer(ChunkVertexType vertexType) {
		this.vertexType = vertexType;
		programs.put(DefaultTerrainRenderPasses.SOLID, pipeline("solid", null, BLOCK_SHADER, null, GpuFormat.RGBA8_UNORM, true));
		var fragment = Identifier.withDefaultNamespace("core/translucent");
		oitPrograms.put(DefaultTerrainRenderPasses.TRANSLUCENT, new OitPipelineSet(
				pipeline("translucent/depth_bounds", "OIT_DEPTH_BOUNDS", fragment, BlendFunction.MAX, GpuFormat.RGBA32_FLOAT, false),
				pipeline("translucent/transmittance", "OIT_TRANSMITTANCE", fragment, BlendFunction.ADDITIVE, GpuFormat.RGBA16_FLOAT, false,
						BindGroupLayouts.OIT_DEPTH_BOUNDS),
				pipeline("translucent/accumulate", "OIT_ACCUMULATE", fragment, BlendFunction.ADDITIVE, GpuFormat.RGBA16_FLOAT, false,
						BindGroupLayouts.OIT_DEPTH_BOUNDS, BindGroupLayouts.OIT_TRANSMITTANCE)));
	}

	private RenderPipeline pipeline(String name, @Nullable String define, Identifier fragment, @Nullable BlendFunction blend, GpuFormat target,
			boolean writeDepth, BindGroupLayout... reads) {
		var layouts = new ArrayList<>(List.of(BindGroupLayouts.PROJECTION, CHUNK, BindGroupLayouts.TEXTURES));
		layouts.addAll(List.of(reads));
		return new RenderPipeline(Identifier.fromNamespaceAndPath("sodium", "pipeline/terrain/" + name),
				Map.of(ShaderType.VERTEX, BLOCK_SHADER, ShaderType.FRAGMENT, fragment), new ShaderDefines(Map.of(), define == null ? Set.of() : Set.of(define)),
				layouts, new ColorTargetState[] {new ColorTargetState(Optional.ofNullable(blend), target, 0xF)},
				new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, writeDepth), PolygonMode.FILL, false, new VertexFormat[] {vertexType.getVertexFormat()},
				PrimitiveTopology.TRIANGLES, PUSH_CONSTANT_SIZE, 0) {
		};
	}

	/** The pass's pipeline (at an Improved Transparency stage: translucent passes only), compiled. */
	protected RenderPipeline compileProgram(TerrainRenderPass pass, @Nullable OitStage oitStage) {
		var producers = oitPrograms.get(pass);
		var pipeline = oitStage == null ? programs.get(pass) : producers == null ? null : producers.forStage(oitStage);
		if (pipeline == null) {
			throw new IllegalArgumentException("Sodium has no " + pass.name() + " terrain pipeline for stage " + oitStage);
		}
		RenderSystem.getCompiledPipeline(pipeline);
		return pipeline;
	}

	/**
	 * Draws the pass's sections of the lists into the open pass (Projection, ChunkData and the
	 * samplers bound): per region its offset from the camera as push constants, then each
	 * section's quads; translucent passes farthest first.
	 */
	public void render(RenderPass renderPass, SortedRenderLists lists, TerrainRenderPass pass, @Nullable OitStage oitStage, CameraTransform camera,
			SharedQuadIndexBuffer indices, float texCoordShrink) {
		renderPass.setPipeline(RenderSystem.getCompiledPipeline(compileProgram(pass, oitStage)));
		renderPass.setIndexBuffer(indices.getBufferObject(), IndexType.INT);
		var constants = ByteBuffer.allocateDirect(PUSH_CONSTANT_SIZE).order(ByteOrder.nativeOrder());
		for (var iterator = lists.iterator(pass.translucent()); iterator.hasNext(); ) {
			var list = iterator.next();
			var region = list.getRegion();
			if (region.getResources() == null) {
				continue;
			}
			constants.clear().putInt(region.getChunkX() * 16 - camera.intX).putInt(region.getChunkY() * 16 - camera.intY)
					.putInt(region.getChunkZ() * 16 - camera.intZ).putFloat(pass.alphaCutoff()).putFloat(texCoordShrink).flip();
			pushConstants(renderPass, constants);
			renderPass.setVertexBuffer(0, region.getResources().getGeometryBuffer());
			for (var sections = list.sectionsWithGeometryIterator(pass.translucent()); sections.hasNext(); ) {
				int section = sections.nextByteAsInt();
				int quads = region.getQuadCount(pass.id(), section);
				if (quads > 0) {
					renderPass.drawIndexed(quads * 6, 1, 0, region.getVertexStart(pass.id(), section), 0);
				}
			}
		}
	}

	/** On Vulkan real push constants in the pass's command buffer; elsewhere uploaded and bound as the _push_constants block. */
	private static void pushConstants(RenderPass renderPass, ByteBuffer data) {
		if (renderPass instanceof FrontendRenderPassAccessor frontend && frontend.sodium$backend() instanceof VulkanRenderPass vulkan) {
			long layout = ((VulkanRenderPipelineAccessor) ((VulkanRenderPassAccessor) vulkan).sodium$pipeline()).sodium$pipelineLayout();
			VK10.vkCmdPushConstants(vulkan.commandBuffer, layout, VK10.VK_SHADER_STAGE_ALL_GRAPHICS, 0, data);
			return;
		}
		var device = RenderSystem.getDevice();
		renderPass.setUniform("_push_constants", device.createCommandEncoder().transientMemory()
				.uploadGpu(data, device.getDeviceInfo().limits().minUniformOffsetAlignment(), 32));
	}
}
