// Stand-in for renderpearl's GpuBuffer: a buffer of the device in use (its backends extend it), sliced into ranges and mapped for reading or writing.
package com.mojang.renderpearl.api.buffers;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.nio.ByteBuffer;

public abstract class GpuBuffer implements UncheckedAutoCloseable {
	private final long size;
	private boolean closed;

	protected GpuBuffer(long size) {
		this.size = size;
	}

	public long size() {
		return size;
	}

	public GpuBufferSlice slice() {
		return new GpuBufferSlice(this, 0, size);
	}

	public GpuBufferSlice slice(long offset, long length) {
		if (offset < 0 || length < 0 || offset + length > size) {
			throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside a buffer of " + size + " bytes");
		}
		return new GpuBufferSlice(this, offset, length);
	}

	public boolean isClosed() {
		return closed;
	}

	/** Maps the whole buffer; the view's data is valid until it is closed. */
	public abstract MappedView map(boolean read, boolean write);

	@Override
	public void close() {
		closed = true;
	}

	/** A mapped buffer's bytes. */
	public interface MappedView extends AutoCloseable {
		ByteBuffer data();

		@Override
		void close();
	}
}
