// Stand-in for renderpearl's GlTexture: a GpuTexture held in an OpenGL texture (2D, or a 2D array with more than one layer); subclasses may wrap a GL id made elsewhere.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

public class GlTexture extends GpuTexture {
	private final String label;
	private final int layers;
	private final int mips;
	private final int glId;
	private final FrameBufferCache cache;
	private boolean closed;

	/** Wraps the texture glId of the format, size, layers and mip levels (OpenGL needs no usage bits); its views' framebuffers live in the cache. */
	protected GlTexture(int usage, String label, GpuFormat format, int width, int height, int layers, int mips, int glId, FrameBufferCache cache) {
		super(format, width, height);
		this.label = label;
		this.layers = layers;
		this.mips = mips;
		this.glId = glId;
		this.cache = cache;
	}

	/** The OpenGL texture name. */
	public int glId() {
		return glId;
	}

	/** GL_TEXTURE_2D, or GL_TEXTURE_2D_ARRAY with more than one layer. */
	int target() {
		return layers > 1 ? GL30C.GL_TEXTURE_2D_ARRAY : GL11C.GL_TEXTURE_2D;
	}

	int layers() {
		return layers;
	}

	int mips() {
		return mips;
	}

	FrameBufferCache cache() {
		return cache;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			GL11C.glDeleteTextures(glId);
		}
	}

	@Override
	public String toString() {
		return "GlTexture[" + label + ", " + getFormat() + " " + getWidth(0) + "x" + getHeight(0) + "]";
	}
}
