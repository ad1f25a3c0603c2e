// Stand-in for renderpearl's FrameBufferCache: one OpenGL framebuffer per set of attachments (colour views, unused slots as GL_NONE, and a depth view), made on first use.
package com.mojang.renderpearl.backend.opengl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL45C;

public class FrameBufferCache {
	/** Framebuffers by their attachments: the colour views (null for unused slots), then the depth view (or null). */
	private final Map<List<GlTextureView>, Integer> framebuffers = new HashMap<>();

	public FrameBufferCache() {
	}

	/** The framebuffer drawing to the colour views and the depth view. */
	int get(List<GlTextureView> colors, GlTextureView depth) {
		var key = new ArrayList<>(colors);
		key.add(depth);
		return framebuffers.computeIfAbsent(key, k -> create(colors, depth));
	}

	private int create(List<GlTextureView> colors, GlTextureView depth) {
		int fbo = GL45C.glCreateFramebuffers();
		int[] drawBuffers = new int[colors.size()];
		for (int i = 0; i < colors.size(); i++) {
			var view = colors.get(i);
			drawBuffers[i] = view == null ? GL11C.GL_NONE : GL30C.GL_COLOR_ATTACHMENT0 + i;
			if (view != null) {
				GL45C.glNamedFramebufferTexture(fbo, drawBuffers[i], view.glId(), view.baseMip());
				view.usedBy(this);
			}
		}
		if (depth != null) {
			int attachment = GlConst.hasStencil(depth.texture().getFormat()) ? GL30C.GL_DEPTH_STENCIL_ATTACHMENT : GL30C.GL_DEPTH_ATTACHMENT;
			GL45C.glNamedFramebufferTexture(fbo, attachment, depth.glId(), depth.baseMip());
			depth.usedBy(this);
		}
		GL45C.glNamedFramebufferDrawBuffers(fbo, drawBuffers.length == 0 ? new int[] {GL11C.GL_NONE} : drawBuffers);
		int status = GL45C.glCheckNamedFramebufferStatus(fbo, GL30C.GL_FRAMEBUFFER);
		if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
			GL30C.glDeleteFramebuffers(fbo);
			throw new IllegalStateException("Framebuffer incomplete (0x" + Integer.toHexString(status) + ") for " + colors + " + " + depth);
		}
		return fbo;
	}

	/** Deletes the framebuffers drawing to the view. */
	void forget(GlTextureView view) {
		framebuffers.entrySet().removeIf(entry -> {
			if (entry.getKey().contains(view)) {
				GL30C.glDeleteFramebuffers(entry.getValue());
				return true;
			}
			return false;
		});
	}

	/** Deletes every framebuffer. */
	void close() {
		framebuffers.values().forEach(GL30C::glDeleteFramebuffers);
		framebuffers.clear();
	}
}
