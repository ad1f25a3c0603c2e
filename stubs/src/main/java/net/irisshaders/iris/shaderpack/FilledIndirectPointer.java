// Stand-in for Iris's FilledIndirectPointer: where an indirect dispatch's three group counts lie: a pack storage buffer and a byte offset in it.
package net.irisshaders.iris.shaderpack;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;

public record FilledIndirectPointer(ShaderStorageBufferHolder holder, int index, long offset) {
	/** The storage buffer as it is now (it may have been replaced). */
	public GpuBuffer buffer() {
		return holder.getBuffer(index).buffer();
	}
}
