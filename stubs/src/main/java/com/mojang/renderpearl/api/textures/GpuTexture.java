// Stand-in for renderpearl's GpuTexture: a texture of the device in use (its backends extend it), with its format and size per mip level.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public abstract class GpuTexture implements AutoCloseable {
	private final GpuFormat format;
	private final int width;
	private final int height;

	protected GpuTexture(GpuFormat format, int width, int height) {
		this.format = format;
		this.width = width;
		this.height = height;
	}

	public GpuFormat getFormat() {
		return format;
	}

	public int getWidth(int mip) {
		return Math.max(1, width >> mip);
	}

	public int getHeight(int mip) {
		return Math.max(1, height >> mip);
	}

	@Override
	public abstract void close();
}
