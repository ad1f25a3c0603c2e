// Stand-in for Iris's InternalTextureFormat: the formats pack textures and images are stored in, with their GL internal format.
package net.irisshaders.iris.gl.texture;

import com.mojang.renderpearl.api.GpuFormat;

import org.lwjgl.opengl.GL30C;

/**
 * This has only five formats, while Iris's enum has many more that shaders.properties can name.
 */
public enum InternalTextureFormat {
	RGBA8(GL30C.GL_RGBA8, GpuFormat.RGBA8_UNORM),
	RGBA16F(GL30C.GL_RGBA16F, GpuFormat.RGBA16_FLOAT),
	RGBA32F(GL30C.GL_RGBA32F, GpuFormat.RGBA32_FLOAT),
	R32F(GL30C.GL_R32F, GpuFormat.R32_FLOAT),
	R32UI(GL30C.GL_R32UI, GpuFormat.R32_UINT);

	private final int glFormat;
	private final GpuFormat format;

	InternalTextureFormat(int glFormat, GpuFormat format) {
		this.glFormat = glFormat;
		this.format = format;
	}

	public int getGlFormat() {
		return glFormat;
	}

	public GpuFormat gpuFormat() {
		return format;
	}
}
