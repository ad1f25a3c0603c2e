// Stand-in for renderpearl's GlBuffer: a GpuBuffer held in an immutable-storage OpenGL buffer object, written with glNamedBufferSubData and mappable for reading and writing.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.opengl.GL45C;

public class GlBuffer extends GpuBuffer {
	private final int handle;

	GlBuffer(String label, long size) {
		super(size);
		handle = GL45C.glCreateBuffers();
		GL45C.glNamedBufferStorage(handle, Math.max(size, 1), GL44C.GL_DYNAMIC_STORAGE_BIT | GL30C.GL_MAP_READ_BIT | GL30C.GL_MAP_WRITE_BIT);
		GL43C.glObjectLabel(GL43C.GL_BUFFER, handle, label);
	}

	/** The OpenGL buffer name. */
	public int handle() {
		return handle;
	}

	@Override
	public MappedView map(boolean read, boolean write) {
		int access = (read ? GL30C.GL_MAP_READ_BIT : 0) | (write ? GL30C.GL_MAP_WRITE_BIT : 0);
		ByteBuffer data = GL45C.glMapNamedBufferRange(handle, 0, size(), access);
		if (data == null) {
			throw new IllegalStateException("Could not map buffer " + handle);
		}
		return new MappedView() {
			@Override
			public ByteBuffer data() {
				return data;
			}

			@Override
			public void close() {
				GL45C.glUnmapNamedBuffer(handle);
			}
		};
	}

	@Override
	public void close() {
		if (!isClosed()) {
			GL45C.glDeleteBuffers(handle);
		}
		super.close();
	}
}
