// Stand-in for renderpearl's GlTextureView: a range of a GlTexture's mip levels, sampled by binding the texture with its base and max level set to the range, drawn to through cached framebuffers.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL45C;

public class GlTextureView extends GpuTextureView {
	private final int baseMip;
	private final int mips;
	/** The caches holding framebuffers that draw to this view. */
	private final Set<FrameBufferCache> caches = new HashSet<>();
	private boolean closed;

	/** The mips levels of the texture from baseMip on; its framebuffers live in the cache. */
	protected GlTextureView(GlTexture texture, int baseMip, int mips, FrameBufferCache cache) {
		super(texture, baseMip);
		this.baseMip = baseMip;
		this.mips = mips;
		caches.add(cache);
	}

	@Override
	public GlTexture texture() {
		return (GlTexture) super.texture();
	}

	/** The GL name of the viewed texture. */
	public int glId() {
		return texture().glId();
	}

	int baseMip() {
		return baseMip;
	}

	/** Binds the texture to the unit, limited to this view's mip levels. */
	void bind(int unit) {
		GL45C.glTextureParameteri(glId(), GL12C.GL_TEXTURE_BASE_LEVEL, baseMip);
		GL45C.glTextureParameteri(glId(), GL12C.GL_TEXTURE_MAX_LEVEL, baseMip + mips - 1);
		GL45C.glBindTextureUnit(unit, glId());
	}

	void usedBy(FrameBufferCache cache) {
		caches.add(cache);
	}

	/** Drops the framebuffers drawing to this view; the texture stays. */
	@Override
	public void close() {
		if (!closed) {
			closed = true;
			for (var cache : caches) {
				cache.forget(this);
			}
		}
	}
}
