// Stand-in for ausm's custom images: the pack's `image.<name>` 2D textures, bound as images and samplers by name.
package com.luna.ausm.impl.pipeline.resource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL45;

public final class ShaderImageSet {
	private static final Map<String, Integer> FORMATS = Map.ofEntries(
			Map.entry("R8", GL30.GL_R8), Map.entry("RG8", GL30.GL_RG8), Map.entry("RG16", GL30.GL_RG16), Map.entry("RGB8", GL11.GL_RGB8), Map.entry("RGBA8", GL11.GL_RGBA8),
			Map.entry("RGBA16", GL11.GL_RGBA16), Map.entry("RGBA16_SNORM", GL31.GL_RGBA16_SNORM), Map.entry("RGB10_A2", GL11.GL_RGB10_A2), Map.entry("R11F_G11F_B10F", GL30.GL_R11F_G11F_B10F),
			Map.entry("R16F", GL30.GL_R16F), Map.entry("RG16F", GL30.GL_RG16F), Map.entry("RGB16F", GL30.GL_RGB16F), Map.entry("RGBA16F", GL30.GL_RGBA16F),
			Map.entry("R32F", GL30.GL_R32F), Map.entry("RG32F", GL30.GL_RG32F), Map.entry("RGB32F", GL30.GL_RGB32F), Map.entry("RGBA32F", GL30.GL_RGBA32F),
			Map.entry("R32I", GL30.GL_R32I), Map.entry("R32UI", GL30.GL_R32UI), Map.entry("RG32UI", GL30.GL_RG32UI), Map.entry("RGBA32UI", GL30.GL_RGBA32UI));

	/** name -> {texture, internal format} */
	private final Map<String, int[]> images = new LinkedHashMap<>();
	/** image name -> the sampler uniform name it is also read through */
	public final Map<String, String> samplers = new LinkedHashMap<>();

	/** {@code image.<name>=<sampler> <format> <internalFormat> <type> <clear> <relative> <w|scaleX> <h|scaleY>} */
	public ShaderImageSet(Properties properties, int screenWidth, int screenHeight) {
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith("image.")) {
				continue;
			}
			String[] parts = properties.getProperty(key).trim().split("\\s+");
			int format = internalFormat(parts[2]);
			boolean relative = Boolean.parseBoolean(parts[5]);
			int width = relative ? Math.max(1, (int) (screenWidth * Float.parseFloat(parts[6]))) : Integer.parseInt(parts[6]);
			int height = relative ? Math.max(1, (int) (screenHeight * Float.parseFloat(parts[7]))) : Integer.parseInt(parts[7]);
			int texture = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
			GL45.glTextureStorage2D(texture, 1, format, width, height);
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			String name = key.substring("image.".length());
			images.put(name, new int[]{texture, format});
			samplers.put(name, parts[0]);
		}
	}

	/** GL internal format for a pack format name ("RGBA16F"); RGBA8 for names it does not know. */
	public static int internalFormat(String name) {
		return FORMATS.getOrDefault(name.trim(), GL11.GL_RGBA8);
	}

	/** 0 when the pack declares no such image. */
	public int textureId(String name) {
		int[] image = images.get(name);
		return image == null ? 0 : image[0];
	}

	public int internalFormatOf(String name) {
		return images.get(name)[1];
	}

	public Iterable<String> names() {
		return images.keySet();
	}

	public void close() {
		for (int[] image : images.values()) {
			GL11.glDeleteTextures(image[0]);
		}
		images.clear();
	}
}
