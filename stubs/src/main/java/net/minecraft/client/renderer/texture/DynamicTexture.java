// Stand-in for Minecraft 1.12.2's DynamicTexture: an ARGB int array uploaded to its own GL texture on request.
package net.minecraft.client.renderer.texture;

import java.nio.IntBuffer;

import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

public class DynamicTexture extends AbstractTexture {
	/** dynamicTextureData: ARGB pixels, row by row. */
	public final int[] field_110566_b;
	/** width */
	public final int field_94233_j;
	/** height */
	public final int field_94234_k;

	/** Allocates the GL texture (RGBA8, nearest, clamped) with the given size. */
	public DynamicTexture(int width, int height) {
		field_94233_j = width;
		field_94234_k = height;
		field_110566_b = new int[width * height];
		GlStateManager.func_179144_i(func_110552_b());
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		// The game sets wrapping at each upload, where it repeats; this stub clamps instead.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL12.GL_BGRA,
				GL12.GL_UNSIGNED_INT_8_8_8_8_REV, (IntBuffer) null);
	}

	/** getTextureData */
	public int[] func_110565_c() {
		return field_110566_b;
	}

	/** updateDynamicTexture: uploads the pixel array. */
	public void func_110564_a() {
		IntBuffer pixels = MemoryUtil.memAllocInt(field_110566_b.length);
		try {
			pixels.put(field_110566_b).flip();
			GlStateManager.func_179144_i(func_110552_b());
			GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, field_94233_j, field_94234_k, GL12.GL_BGRA,
					GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
		} finally {
			MemoryUtil.memFree(pixels);
		}
	}
}
