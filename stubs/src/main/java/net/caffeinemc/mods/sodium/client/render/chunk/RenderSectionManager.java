// Stand-in for Sodium's RenderSectionManager: meshes the level's chunk sections into render regions and each frame lists the regions' sections within render distance.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.ARGB;

import org.joml.Vector3dc;

public class RenderSectionManager {
	/** Per face (down, up, north, south, west, east): the neighbour's offset, then x, y, z (0/1: low/high side) of its four corners. */
	private static final int[][] FACES = {
			{0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
			{0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
			{0, 0, -1, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0},
			{0, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1},
			{-1, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1},
			{1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0}};
	/** The game's directional shading of each face. */
	private static final float[] SHADE = {0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F};

	private final List<RenderRegion> regions = new ArrayList<>();
	/** Per region id * 256 + section: when the section's mesh was built, in ms after its region was made. */
	private final int[] sectionTimes;
	private SortedRenderLists renderLists = new SortedRenderLists(List.of());
	private int maxQuads;

	/** Meshes every section of the level into its region and uploads the regions' geometry. */
	public RenderSectionManager(ClientLevel level, TextureAtlas atlas, ChunkVertexType vertexType) {
		Map<RenderRegion, ByteBuffer[][]> meshes = new LinkedHashMap<>();
		Map<Long, RenderRegion> byPosition = new LinkedHashMap<>();
		for (int y = Math.floorDiv(level.getMinY(), 16); y <= Math.floorDiv(level.getMaxY(), 16); y++) {
			for (int z = 0; z * 16 < level.sizeZ(); z++) {
				for (int x = 0; x * 16 < level.sizeX(); x++) {
					int rx = x >> 3, ry = Math.floorDiv(y, RenderRegion.HEIGHT), rz = z >> 3;
					var region = byPosition.computeIfAbsent((long) rx << 42 | ((long) ry & 0x1FFFFF) << 21 | rz, key -> new RenderRegion(byPosition.size(), rx, ry, rz));
					int lx = x - region.getChunkX(), ly = y - region.getChunkY(), lz = z - region.getChunkZ();
					var passes = meshes.computeIfAbsent(region, key -> new ByteBuffer[DefaultTerrainRenderPasses.ALL.length][RenderRegion.SIZE]);
					mesh(level, atlas, vertexType, x * 16, y * 16, z * 16, lx * 16, ly * 16, lz * 16, passes, RenderRegion.sectionIndex(lx, ly, lz));
				}
			}
		}
		sectionTimes = new int[Math.max(1, meshes.size()) * RenderRegion.SIZE];
		meshes.forEach((region, passes) -> {
			region.upload(passes, vertexType.getVertexFormat().getVertexSize());
			regions.add(region);
			for (int pass = 0; pass < passes.length; pass++) {
				for (int section = 0; section < RenderRegion.SIZE; section++) {
					maxQuads = Math.max(maxQuads, region.getQuadCount(pass, section));
					if (passes[pass][section] != null) {
						sectionTimes[region.getId() * RenderRegion.SIZE + section] = (int) (System.currentTimeMillis() - region.getCreationTime());
					}
				}
			}
		});
	}

	/**
	 * A block's face is meshed unless a solid neighbour hides it, or (translucent blocks) a
	 * neighbour of the same block; water not under water is 14/16 high. The section's blocks
	 * start at ox, oy, oz in the level and at lx, ly, lz in its region, where its vertices go.
	 */
	private static void mesh(ClientLevel level, TextureAtlas atlas, ChunkVertexType vertexType, int ox, int oy, int oz, int lx, int ly, int lz,
			ByteBuffer[][] meshes, int section) {
		int stride = vertexType.getVertexFormat().getVertexSize();
		for (int i = 0; i < 4096; i++) {
			int x = i & 15, y = i >> 8, z = i >> 4 & 15;
			var state = level.getBlockState(ox + x, oy + y, oz + z);
			if (state.isAir()) {
				continue;
			}
			boolean water = state.name().equals("water");
			float top = water && !level.getBlockState(ox + x, oy + y + 1, oz + z).name().equals("water") ? 0.875F : 1.0F;
			var sprite = atlas.getSprite(state.name());
			var pass = meshes[DefaultTerrainRenderPasses.of(state.layer()).id()];
			for (int face = 0; face < 6; face++) {
				int[] f = FACES[face];
				var neighbour = level.getBlockState(ox + x + f[0], oy + y + f[1], oz + z + f[2]);
				if (neighbour.canOcclude() || !state.canOcclude() && neighbour.name().equals(state.name())) {
					continue;
				}
				if (pass[section] == null || pass[section].remaining() < 4 * stride) {
					var grown = ByteBuffer.allocateDirect(pass[section] == null ? 256 * stride : pass[section].capacity() * 2).order(ByteOrder.nativeOrder());
					pass[section] = pass[section] == null ? grown : grown.put(pass[section].flip());
				}
				int color = ARGB.scaleRGB(state.color(), SHADE[face]);
				for (int corner = 0, u, v; corner < 4; corner++) {
					u = corner == 1 || corner == 2 ? 1 : 0;
					v = corner >> 1;
					// Full sky light, no block light (the level has no light engine).
					vertexType.write(pass[section], lx + x + f[3 + corner * 3], ly + y + f[4 + corner * 3] * top, lz + z + f[5 + corner * 3], color,
							sprite.getU(u), sprite.getV(v), 15 << 8 | v << 1 | u);
				}
			}
		}
		for (var pass : meshes) {
			if (pass[section] != null) {
				pass[section].flip();
			}
		}
	}

	/** Lists the sections with geometry within render distance (chunks) of the camera, nearest region first; returns the most indices a section draw needs. */
	public int update(Vector3dc camera, int renderDistance) {
		double reach = (renderDistance + 1) * 16.0;
		List<ChunkRenderList> lists = new ArrayList<>();
		for (var region : regions) {
			var list = new ChunkRenderList(region);
			for (int section = 0; section < RenderRegion.SIZE; section++) {
				double cx = (region.getChunkX() + (section & 7)) * 16 + 8.0;
				double cy = (region.getChunkY() + (section >> 6)) * 16 + 8.0;
				double cz = (region.getChunkZ() + (section >> 3 & 7)) * 16 + 8.0;
				if (hasGeometry(region, section) && camera.distanceSquared(cx, cy, cz) <= reach * reach) {
					list.add(section);
				}
			}
			if (!list.isEmpty()) {
				lists.add(list);
			}
		}
		lists.sort(Comparator.comparingDouble(list -> camera.distanceSquared((list.getRegion().getChunkX() + 4) * 16.0,
				(list.getRegion().getChunkY() + 2) * 16.0, (list.getRegion().getChunkZ() + 4) * 16.0)));
		renderLists = new SortedRenderLists(lists);
		return maxQuads * 6;
	}

	private static boolean hasGeometry(RenderRegion region, int section) {
		for (var pass : DefaultTerrainRenderPasses.ALL) {
			if (region.getQuadCount(pass.id(), section) > 0) {
				return true;
			}
		}
		return false;
	}

	public SortedRenderLists getRenderLists() {
		return renderLists;
	}

	public int[] sectionTimes() {
		return sectionTimes;
	}

	public void delete() {
		regions.forEach(RenderRegion::delete);
		regions.clear();
		renderLists = new SortedRenderLists(List.of());
	}
}
