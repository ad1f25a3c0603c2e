// Stand-in for ausm's deferred framebuffer: the colortex buffers (a main and an alt texture each, with a flip flag) and the scene depth.
package com.luna.ausm.impl.pipeline.fbo;

import com.luna.ausm.api.pipeline.fbo.Attachment;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

public final class DeferredFramebuffer {
	/** Texture pair per buffer: main at 0, alt at 1. */
	public final Map<Attachment, int[]> colorTextures = new EnumMap<>(Attachment.class);
	/** True while a buffer is read from its alt texture (and fullscreen passes write its main one). */
	public final Map<Attachment, Boolean> flippedTextures = new EnumMap<>(Attachment.class);
	private final int framebuffer;
	private final int width;
	private final int height;
	/** depthtex0: the live depth attachment. */
	private final int depthTexture;
	/** depthtex1 (before translucents) and depthtex2 (before the hand): copies of the live depth. */
	private final int[] depthSamplerTextures = new int[2];

	public DeferredFramebuffer(int width, int height, Map<Attachment, Integer> formats) {
		this.width = width;
		this.height = height;
		framebuffer = GL45.glCreateFramebuffers();
		for (Map.Entry<Attachment, Integer> entry : formats.entrySet()) {
			colorTextures.put(entry.getKey(), new int[]{texture(entry.getValue()), texture(entry.getValue())});
			flippedTextures.put(entry.getKey(), false);
		}
		depthTexture = texture(GL14.GL_DEPTH_COMPONENT24);
		for (int i = 0; i < depthSamplerTextures.length; i++) {
			depthSamplerTextures[i] = texture(GL14.GL_DEPTH_COMPONENT24);
		}
		GL45.glNamedFramebufferTexture(framebuffer, GL30.GL_DEPTH_ATTACHMENT, depthTexture, 0);
	}

	private int texture(int internalFormat) {
		int texture = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
		GL45.glTextureStorage2D(texture, 1, internalFormat, width, height);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
		return texture;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFramebufferId() {
		return framebuffer;
	}

	public int getDepthTexture() {
		return depthTexture;
	}

	public int getDepthSamplerTexture(int index) {
		return depthSamplerTextures[index];
	}

	/** The texture passes sample for the buffer. */
	public int readTexture(Attachment attachment) {
		int[] pair = colorTextures.get(attachment);
		return flippedTextures.get(attachment) ? pair[1] : pair[0];
	}

	/** Binds the framebuffer for world passes, which draw into the textures later passes read. */
	public void bindForGbuffers(List<Attachment> drawBuffers) {
		bind(drawBuffers, false, width, height);
	}

	/** Binds the framebuffer for a fullscreen pass, which draws into the other texture of each pair. */
	public void bindForFullscreen(List<Attachment> drawBuffers, int viewportWidth, int viewportHeight) {
		bind(drawBuffers, true, viewportWidth, viewportHeight);
	}

	private void bind(List<Attachment> drawBuffers, boolean opposite, int viewportWidth, int viewportHeight) {
		int[] buffers = new int[drawBuffers.size()];
		for (int slot = 0; slot < buffers.length; slot++) {
			Attachment attachment = drawBuffers.get(slot);
			int[] pair = colorTextures.get(attachment);
			boolean alt = flippedTextures.get(attachment) != opposite;
			GL45.glNamedFramebufferTexture(framebuffer, GL30.GL_COLOR_ATTACHMENT0 + slot, alt ? pair[1] : pair[0], 0);
			buffers[slot] = GL30.GL_COLOR_ATTACHMENT0 + slot;
		}
		for (int slot = buffers.length; slot < 8; slot++) {
			GL45.glNamedFramebufferTexture(framebuffer, GL30.GL_COLOR_ATTACHMENT0 + slot, 0, 0);
		}
		GL45.glNamedFramebufferDrawBuffers(framebuffer, buffers);
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
		GL11.glViewport(0, 0, viewportWidth, viewportHeight);
	}

	public void flip(Attachment[] attachments) {
		for (Attachment attachment : attachments) {
			if (flippedTextures.containsKey(attachment)) {
				flippedTextures.put(attachment, !flippedTextures.get(attachment));
			}
		}
	}

	/** Starts a frame: no buffer flipped, colours cleared to zero, depth to one. */
	public void clear() {
		for (Map.Entry<Attachment, int[]> entry : colorTextures.entrySet()) {
			flippedTextures.put(entry.getKey(), false);
			for (int texture : entry.getValue()) {
				GL45.glClearTexImage(texture, 0, GL11.GL_RGBA, GL11.GL_FLOAT, new float[4]);
			}
		}
		GL45.glClearTexImage(depthTexture, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, new float[]{1.0f});
	}

	/** Snapshots the live depth into depthtex1 (index 0) or depthtex2 (index 1). */
	public void copyDepth(int index) {
		GL43.glCopyImageSubData(depthTexture, GL11.GL_TEXTURE_2D, 0, 0, 0, 0,
				depthSamplerTextures[index], GL11.GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
	}

	public void close() {
		for (int[] pair : colorTextures.values()) {
			GL11.glDeleteTextures(pair);
		}
		GL11.glDeleteTextures(depthTexture);
		GL11.glDeleteTextures(depthSamplerTextures);
		GL30.glDeleteFramebuffers(framebuffer);
	}
}
