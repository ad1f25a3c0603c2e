// Stand-in for Iris's WorldPassCommands: what world passes offer besides drawing: buffer-texture views of buffer ranges.
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

public interface WorldPassCommands {
	/** A texel view of the slice in the format (a GL buffer texture or a VkBufferView), valid until the pass closes. */
	long getTexelBufferView(GpuBufferSlice slice, GpuFormat format);
}
