// Stand-in for renderpearl's GpuTextureView: a range of a texture's mip levels, starting at a base level.
package com.mojang.renderpearl.api.textures;

public abstract class GpuTextureView implements AutoCloseable {
	private final GpuTexture texture;
	private final int baseMip;

	protected GpuTextureView(GpuTexture texture, int baseMip) {
		this.texture = texture;
		this.baseMip = baseMip;
	}

	public GpuTexture texture() {
		return texture;
	}

	public int getWidth(int mip) {
		return texture.getWidth(baseMip + mip);
	}

	public int getHeight(int mip) {
		return texture.getHeight(baseMip + mip);
	}

	@Override
	public abstract void close();
}
