package dev.engine_room.flywheel.backend.engine.terrain;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The draw data of Sodium's sections, per pass (0 solid, 1 cutout, 2 translucent) in a resident
 * buffer indexed by region id * 256 + section: {@code uvec2(baseVertex, indexCount)}, count 0
 * for a section without geometry in the pass.
 */
public final class TerrainSectionRegistry {
	private static final int PASSES = 3;
	private static final int TRANSLUCENT = 2;
	/**
	 * Each section takes 8 bytes (one uvec2), times RenderRegion.SIZE sections. With 256 sections
	 * that is 2048 bytes, so region 3 starts at byte 6144.
	 */
	private static final long REGION_BYTES = RenderRegion.SIZE * 8L;

	private final TerrainResidentBuffers resident;
	private final TerrainResidentBuffer[] sections = new TerrainResidentBuffer[PASSES];
	private final Int2ObjectMap<Marked> regions = new Int2ObjectOpenHashMap<>();
	private boolean published;

	public TerrainSectionRegistry(TerrainResidentBuffers resident) {
		this.resident = resident;
		for (int pass = 0; pass < PASSES; pass++) {
			// Each pass buffer starts sized for one region and grows in markRegion.
			sections[pass] = resident.createMirror(REGION_BYTES);
		}
	}

	private static int pass(TerrainRenderPass pass) {
		// Translucency decides first. Any alpha cutoff above 0 on a non-translucent pass counts as
		// cutout.
		return pass.translucent() ? TRANSLUCENT : pass.alphaCutoff() > 0 ? 1 : 0;
	}

	/**
	 * Whether the region's data is current: marked while published, with the geometry buffer it
	 * still has. Unpublished, every region is read again.
	 */
	public boolean isLive(int id) {
		var marked = regions.get(id);
		// While unpublished, no region counts as live.
		if (!published || marked == null) {
			return false;
		}
		var resources = marked.region.getResources();
		// A region whose geometry buffer was replaced or closed must be marked again.
		return resources != null && resources.getGeometryBuffer() == marked.geometry && !marked.geometry.isClosed();
	}

	/**
	 * Reads the region's section draws into the pass buffers; uploaded by
	 * {@link #flushPendingUploads()}. The region must have its geometry uploaded.
	 */
	public void markRegion(RenderRegion region) {
		long offset = region.getId() * REGION_BYTES;
		int[] maxIndices = new int[PASSES];
		try (var stack = MemoryStack.stackPush()) {
			long data = stack.nmalloc((int) REGION_BYTES);
			for (int pass = 0; pass < PASSES; pass++) {
				// The buffer is cleared for each pass, so sections without geometry in that pass
				// keep count 0.
				MemoryUtil.memSet(data, 0, REGION_BYTES);
				for (var sodiumPass : DefaultTerrainRenderPasses.ALL) {
					if (pass(sodiumPass) != pass) {
						continue;
					}
					for (int section = 0; section < RenderRegion.SIZE; section++) {
						// Six indices per quad (two triangles): 10 quads give 60.
						int indices = region.getQuadCount(sodiumPass.id(), section) * 6;
						if (indices > 0) {
							// Each section's entry holds the base vertex at section * 8 and the
							// index count 4 bytes after it.
							MemoryUtil.memPutInt(data + section * 8L, region.getVertexStart(sodiumPass.id(), section));
							MemoryUtil.memPutInt(data + section * 8L + 4, indices);
							maxIndices[pass] = Math.max(maxIndices[pass], indices);
						}
					}
				}
				var buffer = sections[pass];
				// The buffer grows only when this region lies past its end. Region 3 needs 8192
				// bytes at 2048 per region.
				if (buffer.byteCapacity() < offset + REGION_BYTES) {
					resident.flushBeforeGrow();
					buffer.ensureCapacity(offset + REGION_BYTES);
				}
				// The data is staged here and reaches the GPU on flushPendingUploads.
				buffer.write(offset, data, REGION_BYTES);
			}
		}
		// The geometry buffer is recorded so isLive can tell when it has been replaced.
		regions.put(region.getId(), new Marked(region, region.getResources().getGeometryBuffer(), maxIndices));
	}

	public void flushPendingUploads() {
		resident.flushPendingWrites();
	}

	public boolean hasTranslucentPresent(int id) {
		return translucentMaxIndexCount(id) > 0;
	}

	public int translucentMaxIndexCount(int id) {
		return maxIndexCount(TRANSLUCENT, id);
	}

	/**
	 * The most indices one section of the region draws in the pass.
	 */
	public int maxIndexCount(int pass, int id) {
		var marked = regions.get(id);
		// An unmarked region reports 0, so hasTranslucentPresent is false until the region is
		// marked.
		return marked == null ? 0 : marked.maxIndices[pass];
	}

	public GpuBufferSlice translucentSectionDataSlice() {
		return sectionDataSlice(TRANSLUCENT);
	}

	public GpuBufferSlice sectionDataSlice(int pass) {
		return sections[pass].slice();
	}

	/**
	 * Keeps marks across frames: a marked region is not read again while it keeps its geometry
	 * buffer.
	 */
	public void publish() {
		published = true;
	}

	/**
	 * Drops the marks and keeps none: each capture reads its regions afresh.
	 */
	public void unpublish() {
		published = false;
		// With the marks cleared, markRegion must run again before any count or liveness check is
		// nonzero.
		regions.clear();
	}

	public void delete() {
		// This drops the marks before the pass buffers are deleted.
		unpublish();
		for (var buffer : sections) {
			buffer.delete();
		}
	}

	private record Marked(RenderRegion region, GpuBuffer geometry, int[] maxIndices) {
	}
}
