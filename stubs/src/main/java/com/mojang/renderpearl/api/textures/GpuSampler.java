// Stand-in for renderpearl's GpuSampler: a sampler object of the device in use (its backends extend it).
package com.mojang.renderpearl.api.textures;

public abstract class GpuSampler implements AutoCloseable {
	@Override
	public abstract void close();
}
