package dev.engine_room.flywheel.backend.engine.shaderpack;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/**
 * Colour formats an OIT output may request with an {@code oit.*.format} property, named as in
 * shader pack properties (for example {@code RGBA16F}).
 */
enum GuestColorFormat {
	/**
	 * Each constant pairs a sized internal format with the unsized pixel format for the same
	 * channel count.
	 */
	R8(GL30.GL_R8, GL30.GL_RED),
	RG8(GL30.GL_RG8, GL30.GL_RG),
	RGB8(GL11.GL_RGB8, GL11.GL_RGB),
	RGBA8(GL11.GL_RGBA8, GL11.GL_RGBA),
	/**
	 * The SNORM sized formats come from GL31, but they reuse the plain GL_RED/GL_RG/GL_RGB/GL_RGBA
	 * pixel formats.
	 */
	R8_SNORM(GL31.GL_R8_SNORM, GL30.GL_RED),
	RG8_SNORM(GL31.GL_RG8_SNORM, GL30.GL_RG),
	RGB8_SNORM(GL31.GL_RGB8_SNORM, GL11.GL_RGB),
	RGBA8_SNORM(GL31.GL_RGBA8_SNORM, GL11.GL_RGBA),
	R16(GL30.GL_R16, GL30.GL_RED),
	RG16(GL30.GL_RG16, GL30.GL_RG),
	RGB16(GL11.GL_RGB16, GL11.GL_RGB),
	RGBA16(GL11.GL_RGBA16, GL11.GL_RGBA),
	R16_SNORM(GL31.GL_R16_SNORM, GL30.GL_RED),
	RG16_SNORM(GL31.GL_RG16_SNORM, GL30.GL_RG),
	RGB16_SNORM(GL31.GL_RGB16_SNORM, GL11.GL_RGB),
	RGBA16_SNORM(GL31.GL_RGBA16_SNORM, GL11.GL_RGBA),
	R16F(GL30.GL_R16F, GL30.GL_RED),
	RG16F(GL30.GL_RG16F, GL30.GL_RG),
	RGB16F(GL30.GL_RGB16F, GL11.GL_RGB),
	RGBA16F(GL30.GL_RGBA16F, GL11.GL_RGBA),
	R32F(GL30.GL_R32F, GL30.GL_RED),
	RG32F(GL30.GL_RG32F, GL30.GL_RG),
	RGB32F(GL30.GL_RGB32F, GL11.GL_RGB),
	RGBA32F(GL30.GL_RGBA32F, GL11.GL_RGBA),
	/**
	 * Packed formats take the pixel format of their channel set: three channels map to GL_RGB, and
	 * formats with alpha map to GL_RGBA.
	 */
	R11F_G11F_B10F(GL30.GL_R11F_G11F_B10F, GL11.GL_RGB),
	RGB10_A2(GL11.GL_RGB10_A2, GL11.GL_RGBA),
	RGB5_A1(GL11.GL_RGB5_A1, GL11.GL_RGBA),
	RGBA2(GL11.GL_RGBA2, GL11.GL_RGBA),
	R3_G3_B2(GL11.GL_R3_G3_B2, GL11.GL_RGB);

	private final int internalFormat;
	private final int pixelFormat;

	GuestColorFormat(int internalFormat, int pixelFormat) {
		this.internalFormat = internalFormat;
		this.pixelFormat = pixelFormat;
	}

	/** The sized GL internal format the target texture is allocated with. */
	int internalFormat() {
		return internalFormat;
	}

	/** The GL pixel format naming the channels the format stores ({@code GL_RGBA} for four). */
	int pixelFormat() {
		return pixelFormat;
	}
}
