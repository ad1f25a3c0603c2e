// Stand-in for Sodium's ChunkVertexType: how terrain vertices lie in a region's geometry buffer, and how one is written.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

public interface ChunkVertexType {
	/**
	 * 16 bytes: x, y, z (region-local, in 1/256 blocks) and flags (bits 0, 1: shrink u, v downwards;
	 * 4-7 block light; 8-11 sky light) as uint16, RGBA colour, atlas uv as unorm16.
	 */
	ChunkVertexType COMPACT = new ChunkVertexType() {
		private final VertexFormat format = VertexFormat.builder(0).addAttribute("a_PosXY", GpuFormat.RG16_UINT)
				.addAttribute("a_PosZFlags", GpuFormat.RG16_UINT).addAttribute("a_Color", GpuFormat.RGBA8_UNORM)
				.addAttribute("a_TexCoord", GpuFormat.RG16_UINT).build();

		@Override
		public VertexFormat getVertexFormat() {
			return format;
		}

		@Override
		public void write(ByteBuffer buffer, float x, float y, float z, int argb, float u, float v, int flags) {
			buffer.putShort((short) (x * 256)).putShort((short) (y * 256)).putShort((short) (z * 256)).putShort((short) flags)
					.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24))
					.putShort((short) Math.round(u * 65535)).putShort((short) Math.round(v * 65535));
		}
	};

	VertexFormat getVertexFormat();

	/** One vertex at the position in its region (0-128 wide, 0-64 high), colour 0xAARRGGBB. */
	void write(ByteBuffer buffer, float x, float y, float z, int argb, float u, float v, int flags);
}
