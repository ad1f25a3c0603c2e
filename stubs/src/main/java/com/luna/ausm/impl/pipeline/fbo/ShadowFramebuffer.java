// Stand-in for ausm's shadow framebuffer: shadowtex0 (live depth), shadowtex1 (depth before translucents) and mipmapped shadowcolor0/1.
package com.luna.ausm.impl.pipeline.fbo;

import com.luna.ausm.api.pipeline.fbo.Attachment;

import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

public final class ShadowFramebuffer {
	public final int resolution;
	private final int framebuffer;
	private final int depthTexture;
	private final int depthSnapshot;
	private final int[] colorTextures = new int[2];
	private final int levels;

	public ShadowFramebuffer(int resolution) {
		this.resolution = resolution;
		levels = 32 - Integer.numberOfLeadingZeros(resolution);
		framebuffer = GL45.glCreateFramebuffers();
		depthTexture = texture(GL14.GL_DEPTH_COMPONENT24, 1);
		depthSnapshot = texture(GL14.GL_DEPTH_COMPONENT24, 1);
		for (int i = 0; i < colorTextures.length; i++) {
			colorTextures[i] = texture(GL11.GL_RGBA8, levels);
		}
		GL45.glNamedFramebufferTexture(framebuffer, GL30.GL_DEPTH_ATTACHMENT, depthTexture, 0);
	}

	private int texture(int internalFormat, int levels) {
		int texture = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
		GL45.glTextureStorage2D(texture, levels, internalFormat, resolution, resolution);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MIN_FILTER, levels > 1 ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
		return texture;
	}

	/** shadowtex0 */
	public int getDepthTexture() {
		return depthTexture;
	}

	/** shadowtex1 */
	public int getDepthSnapshotTexture() {
		return depthSnapshot;
	}

	/** shadowcolor0 or shadowcolor1 */
	public int getColorTexture(int index) {
		return colorTextures[index];
	}

	/** Binds for drawing into the shadowcolor buffers named (colour index 0 or 1; others are not drawn). */
	public void bind(List<Attachment> drawBuffers) {
		int[] buffers = new int[drawBuffers.size()];
		for (int slot = 0; slot < buffers.length; slot++) {
			int index = drawBuffers.get(slot).getIndex();
			if (index < colorTextures.length) {
				GL45.glNamedFramebufferTexture(framebuffer, GL30.GL_COLOR_ATTACHMENT0 + slot, colorTextures[index], 0);
				buffers[slot] = GL30.GL_COLOR_ATTACHMENT0 + slot;
			} else {
				buffers[slot] = GL11.GL_NONE;
			}
		}
		GL45.glNamedFramebufferDrawBuffers(framebuffer, buffers);
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
		GL11.glViewport(0, 0, resolution, resolution);
	}

	public void clear() {
		for (int texture : colorTextures) {
			GL45.glClearTexImage(texture, 0, GL11.GL_RGBA, GL11.GL_FLOAT, new float[]{1, 1, 1, 1});
		}
		GL45.glClearTexImage(depthTexture, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, new float[]{1.0f});
	}

	/** Copies the depth drawn so far (the opaque casters) into shadowtex1. */
	public void copyDepthToSnapshot() {
		GL43.glCopyImageSubData(depthTexture, GL11.GL_TEXTURE_2D, 0, 0, 0, 0,
				depthSnapshot, GL11.GL_TEXTURE_2D, 0, 0, 0, 0, resolution, resolution, 1);
	}

	public void generateShadowColorMipmaps() {
		for (int texture : colorTextures) {
			GL45.glGenerateTextureMipmap(texture);
		}
	}

	public void close() {
		GL11.glDeleteTextures(colorTextures);
		GL11.glDeleteTextures(depthTexture);
		GL11.glDeleteTextures(depthSnapshot);
		GL30.glDeleteFramebuffers(framebuffer);
	}
}
