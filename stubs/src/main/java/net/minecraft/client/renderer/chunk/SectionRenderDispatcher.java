// Stand-in for modern Minecraft's SectionRenderDispatcher: meshes the level's 16x16x16 sections per layer (the faces no neighbour hides) and hands each frame the visible ones as ChunkSectionsToRender.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.QuadBuilder;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4fc;
import org.joml.Vector3dc;

public class SectionRenderDispatcher {
	/** Neighbour offsets in QuadBuilder's face order: down, up, north, south, west, east. */
	private static final int[][] DIRECTIONS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

	private final List<RenderSection> sections = new ArrayList<>();

	public List<RenderSection> sections() {
		return sections;
	}

	/** Meshes every section of the level that has blocks (none without a level), freeing the old meshes. */
	public void rebuildAll(ClientLevel level, TextureAtlas atlas) {
		sections.forEach(RenderSection::close);
		sections.clear();
		if (level == null) {
			return;
		}
		for (int y = level.getMinY(); y <= level.getMaxY(); y += 16) {
			for (int z = 0; z < level.sizeZ(); z += 16) {
				for (int x = 0; x < level.sizeX(); x += 16) {
					var section = new RenderSection(x, y, z);
					section.compile(level, atlas);
					if (section.meshes.isEmpty()) {
						section.close();
					} else {
						sections.add(section);
					}
				}
			}
		}
	}

	/**
	 * The frame's draws of the visible sections, nearest first: the camera rotation and each
	 * section's offset from the camera go to the frame's transient memory.
	 */
	public ChunkSectionsToRender prepare(List<RenderSection> visible, Vector3dc camera, Matrix4fc viewRotation, GpuTextureView lightmap) {
		var sorted = new ArrayList<>(visible);
		sorted.sort(Comparator.comparingDouble(section -> section.distanceSquared(camera)));
		var device = RenderSystem.getDevice();
		var memory = device.createCommandEncoder().transientMemory();
		int alignment = device.getDeviceInfo().limits().minUniformOffsetAlignment();
		var transform = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
		viewRotation.get(transform);
		GpuBufferSlice terrainTransform = memory.uploadGpu(transform, alignment, 64);
		var infos = new GpuBufferSlice[sorted.size()];
		Map<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> draws = new EnumMap<>(ChunkSectionLayer.class);
		int maxIndices = 0;
		for (int i = 0; i < sorted.size(); i++) {
			var section = sorted.get(i);
			var offset = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
			offset.putFloat((float) (section.originX - camera.x())).putFloat((float) (section.originY - camera.y()))
					.putFloat((float) (section.originZ - camera.z())).putFloat(0.0F).flip();
			infos[i] = memory.uploadGpu(offset, alignment, 16);
			for (var entry : section.meshes.entrySet()) {
				int indices = entry.getValue().quadCount() * 6;
				int index = i;
				draws.computeIfAbsent(entry.getKey(), layer -> new ArrayList<>()).add(new RenderPass.Draw<>(0, entry.getValue().vertexBuffer(), indices,
						(sectionInfos, pass) -> pass.setUniform("ChunkSection", sectionInfos[index])));
				maxIndices = Math.max(maxIndices, indices);
			}
		}
		return new ChunkSectionsToRender.DrawSeparate(maxIndices, terrainTransform, lightmap, draws, infos);
	}

	/** One 16x16x16 section: its origin and a mesh per layer it has faces in. */
	public static final class RenderSection {
		private final int originX;
		private final int originY;
		private final int originZ;
		private final Map<ChunkSectionLayer, QuadBuilder.Mesh> meshes = new EnumMap<>(ChunkSectionLayer.class);

		RenderSection(int originX, int originY, int originZ) {
			this.originX = originX;
			this.originY = originY;
			this.originZ = originZ;
		}

		public double distanceSquared(Vector3dc point) {
			return point.distanceSquared(originX + 8.0, originY + 8.0, originZ + 8.0);
		}

		/**
		 * A block's face is meshed unless a solid neighbour hides it, or (for translucent
		 * blocks) a neighbour of the same block; water not under water is 14/16 high.
		 */
		private void compile(ClientLevel level, TextureAtlas atlas) {
			Map<ChunkSectionLayer, QuadBuilder> builders = new EnumMap<>(ChunkSectionLayer.class);
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						BlockState state = level.getBlockState(originX + x, originY + y, originZ + z);
						if (state.isAir()) {
							continue;
						}
						boolean water = state.name().equals("water");
						float top = water && !level.getBlockState(originX + x, originY + y + 1, originZ + z).name().equals("water") ? 0.875F : 1.0F;
						for (int face = 0; face < 6; face++) {
							int[] d = DIRECTIONS[face];
							BlockState neighbour = level.getBlockState(originX + x + d[0], originY + y + d[1], originZ + z + d[2]);
							boolean hidden = neighbour.canOcclude() || !state.canOcclude() && neighbour.name().equals(state.name());
							if (!hidden) {
								builders.computeIfAbsent(state.layer(), layer -> new QuadBuilder())
										.face(face, x, y, z, x + 1, y + top, z + 1, state.color(), atlas.getSprite(state.name()));
							}
						}
					}
				}
			}
			builders.forEach((layer, builder) -> meshes.put(layer, builder.build("Section " + originX + "," + originY + "," + originZ + " " + layer)));
		}

		void close() {
			meshes.values().forEach(QuadBuilder.Mesh::close);
			meshes.clear();
		}
	}
}
