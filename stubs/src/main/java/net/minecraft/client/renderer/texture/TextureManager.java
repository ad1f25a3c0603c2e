// Stand-in for Minecraft 1.12.2's TextureManager: textures by name, bound through GlStateManager.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

public class TextureManager {
	/** mapTextureObjects: the loaded textures. */
	public final Map<ResourceLocation, AbstractTexture> field_110585_a = new HashMap<>();

	/**
	 * bindTexture: binds the named texture on the active unit. A name with no loaded texture gets
	 * the game's missing texture (a 16x16 magenta and black checkerboard), as an unreadable resource does.
	 */
	public void func_110577_a(ResourceLocation resource) {
		AbstractTexture texture = field_110585_a.computeIfAbsent(resource, name -> missingTexture());
		GlStateManager.func_179144_i(texture.func_110552_b());
	}

	private static DynamicTexture missingTexture() {
		var texture = new DynamicTexture(16, 16);
		int[] pixels = texture.func_110565_c();
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				pixels[y * 16 + x] = (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000;
			}
		}
		texture.func_110564_a();
		return texture;
	}
}
