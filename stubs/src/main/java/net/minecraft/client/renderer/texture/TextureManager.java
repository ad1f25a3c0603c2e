// Stand-in for Minecraft's TextureManager, both generations: 1.12.2 binds textures by name through GlStateManager; the modern game keeps textures of the device by identifier.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ResourceLocation;

public class TextureManager {
	/** mapTextureObjects: the loaded textures. */
	public final Map<ResourceLocation, AbstractTexture> field_110585_a = new HashMap<>();

	/**
	 * bindTexture: binds the named texture on the active unit. A name with no loaded texture gets
	 * the game's missing texture (a 16x16 magenta and black checkerboard), as an unreadable resource does.
	 */
	public void func_110577_a(ResourceLocation resource) {
		// A name not yet loaded always gets the missing texture here, and its resource is never
		// read; the game first makes a SimpleTexture for it and loads that.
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

	/** Modern: the textures by identifier. */
	private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

	/** Modern: keeps the texture under the identifier, freeing one kept there before. */
	public void register(Identifier location, AbstractTexture texture) {
		var old = byPath.put(location, texture);
		if (old != null && old != texture) {
			old.close();
		}
	}

	/** Modern: frees every texture kept by identifier. */
	public void close() {
		byPath.values().forEach(AbstractTexture::close);
		byPath.clear();
	}

	/** Modern: the texture; one not registered is read from its PNG resource (or is the missing texture) and kept. */
	public AbstractTexture getTexture(Identifier location) {
		return byPath.computeIfAbsent(location, id -> new SimpleTexture(id, Minecraft.getInstance().getResourceManager()));
	}
}
