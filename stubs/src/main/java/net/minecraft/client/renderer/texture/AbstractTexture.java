// Stand-in for Minecraft 1.12.2's AbstractTexture: owns one GL texture name, made on first use.
package net.minecraft.client.renderer.texture;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture {
	/** glTextureId, -1 until made. */
	public int field_110553_a = -1;

	/** getGlTextureId */
	public int func_110552_b() {
		if (field_110553_a == -1) {
			field_110553_a = GL11.glGenTextures();
		}
		return field_110553_a;
	}
}
