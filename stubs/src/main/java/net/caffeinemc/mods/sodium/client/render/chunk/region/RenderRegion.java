// Stand-in for Sodium's RenderRegion: 8x4x8 chunk sections whose meshes share one geometry buffer, each section's quads of each pass in a run of their own.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class RenderRegion {
	public static final int WIDTH = 8;
	public static final int HEIGHT = 4;
	public static final int LENGTH = 8;
	public static final int SIZE = WIDTH * HEIGHT * LENGTH;

	private final int id;
	private final int x;
	private final int y;
	private final int z;
	private final long creationTime = System.currentTimeMillis();
	/** Per pass and section: the first vertex and the quad count of its mesh in the geometry buffer. */
	private int[][] vertexStart;
	private int[][] quadCount;
	private DeviceResources resources;

	/** The region at region coordinates x, y, z (section coordinates divided by 8, 4, 8). */
	public RenderRegion(int id, int x, int y, int z) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** A section's index in its region from its region-local section coordinates. */
	public static int sectionIndex(int x, int y, int z) {
		return y << 6 | z << 3 | x;
	}

	/** Puts the sections' meshes ({@code meshes[pass][section]}, null for none) into one geometry buffer, if there are any. */
	public void upload(ByteBuffer[][] meshes, int stride) {
		vertexStart = new int[meshes.length][SIZE];
		quadCount = new int[meshes.length][SIZE];
		var data = ByteBuffer.allocateDirect(Arrays.stream(meshes).flatMap(Arrays::stream).mapToInt(mesh -> mesh == null ? 0 : mesh.remaining()).sum());
		for (int pass = 0; pass < meshes.length; pass++) {
			for (int section = 0; section < SIZE; section++) {
				var mesh = meshes[pass][section];
				if (mesh != null) {
					vertexStart[pass][section] = data.position() / stride;
					quadCount[pass][section] = mesh.remaining() / stride / 4;
					data.put(mesh);
				}
			}
		}
		if (data.position() > 0) {
			resources = new DeviceResources(RenderSystem.getDevice().createBuffer(() -> "Sodium region " + id, GpuDevice.BUFFER_VERTEX, data.flip()));
		}
	}

	public DeviceResources getResources() {
		return resources;
	}

	public int getId() {
		return id;
	}

	/** The region's lowest section coordinates. */
	public int getChunkX() {
		return x * WIDTH;
	}

	public int getChunkY() {
		return y * HEIGHT;
	}

	public int getChunkZ() {
		return z * LENGTH;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public int getVertexStart(int pass, int section) {
		return vertexStart[pass][section];
	}

	public int getQuadCount(int pass, int section) {
		return quadCount[pass][section];
	}

	/** The section's animated sprites, or null: the game's block atlas animates none, so no section has any. */
	public TextureAtlasSprite[] getAnimatedSprites(int section) {
		return null;
	}

	public void delete() {
		if (resources != null) {
			resources.geometry.close();
			resources = null;
		}
	}

	/** What the region holds on the device. */
	public static final class DeviceResources {
		private final GpuBuffer geometry;

		DeviceResources(GpuBuffer geometry) {
			this.geometry = geometry;
		}

		public GpuBuffer getGeometryBuffer() {
			return geometry;
		}
	}
}
