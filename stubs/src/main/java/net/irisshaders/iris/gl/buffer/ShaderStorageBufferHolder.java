// Stand-in for Iris's ShaderStorageBufferHolder: the pack's shader storage buffers (bufferObject.<index> = <bytes> in shaders.properties), zeroed at creation, bound by their declared binding.
package net.irisshaders.iris.gl.buffer;

import com.mojang.renderpearl.api.buffers.*;

import java.nio.ByteBuffer;
import java.util.*;

import net.irisshaders.iris.Iris;

public final class ShaderStorageBufferHolder {
	private final Map<Integer, Buffer> buffers = new TreeMap<>();

	/** The buffers of the sizes by index. */
	public ShaderStorageBufferHolder(Map<Integer, Long> sizes) {
		sizes.forEach((index, size) -> buffers.put(index, new Buffer(Iris.getRenderBackend().createStorageBuffer("iris ssbo " + index, size,
				ByteBuffer.allocateDirect((int) (long) size)))));
	}

	/** The buffer of the index, null when the pack declares none. */
	public Buffer getBuffer(int index) {
		return buffers.get(index);
	}

	public void destroy() {
		buffers.values().forEach(buffer -> Iris.getRenderBackend().retire(buffer.buffer::close));
		buffers.clear();
	}

	/** One storage buffer; whoever replaces {@code buffer} retires the old one. */
	public static final class Buffer {
		public GpuBuffer buffer;

		Buffer(GpuBuffer buffer) {
			this.buffer = buffer;
		}

		public GpuBuffer buffer() {
			return buffer;
		}

		public long getSize() {
			return buffer.size();
		}

		public GpuBufferSlice slice() {
			return buffer.slice();
		}
	}
}
