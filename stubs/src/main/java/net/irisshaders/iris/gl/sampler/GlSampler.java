// Stand-in for Iris's GlSampler: a sampler kind (nearest or linear, clamped to the edge), made on the device in use when first bound: a GL sampler object or a VkSampler.
package net.irisshaders.iris.gl.sampler;

import net.irisshaders.iris.vulkan.VulkanSamplerHeap;

import org.lwjgl.opengl.*;

public final class GlSampler {
	public static final GlSampler NEAREST = new GlSampler(false);
	public static final GlSampler LINEAR = new GlSampler(true);

	private final boolean linear;
	private int glId;

	private GlSampler(boolean linear) {
		this.linear = linear;
	}

	/** The GL sampler object, made on first use. */
	public int glId() {
		if (glId == 0) {
			glId = GL45C.glCreateSamplers();
			int filter = linear ? GL11C.GL_LINEAR : GL11C.GL_NEAREST;
			GL33C.glSamplerParameteri(glId, GL11C.GL_TEXTURE_MIN_FILTER, filter);
			GL33C.glSamplerParameteri(glId, GL11C.GL_TEXTURE_MAG_FILTER, filter);
			GL33C.glSamplerParameteri(glId, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
			GL33C.glSamplerParameteri(glId, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
		}
		return glId;
	}

	/** The VkSampler of this kind. */
	public long vkSampler() {
		return VulkanSamplerHeap.get().sampler(linear);
	}
}
