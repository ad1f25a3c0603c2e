// Stand-in for modern Minecraft's PalettedTextureManager: grey-keyed textures repainted with a palette (armor trims), each pair made once as its own texture.
package net.minecraft.client.resources.palette;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class PalettedTextureManager {
	/** The key palette: the greys a paletted texture is drawn in, in palette order. */
	private static final Identifier KEY = Identifier.withDefaultNamespace("textures/trims/color_palettes/trim_palette.png");

	private final TextureManager textures;
	private final ResourceManager resources;
	private final Map<String, Handle> prepared = new HashMap<>();

	public PalettedTextureManager(TextureManager textures, ResourceManager resources) {
		this.textures = textures;
		this.resources = resources;
	}

	/**
	 * The texture (textures/&lt;path&gt;.png) with each key-palette colour replaced by the palette's
	 * (textures/&lt;palette path&gt;.png) colour at the same place; made and registered on first
	 * request. Render thread only.
	 */
	public Handle getOrPrepare(Identifier texture, Identifier palette) {
		RenderSystem.assertOnRenderThread();
		return prepared.computeIfAbsent(texture + "+" + palette, key -> {
			var location = texture.withPath(path -> "textures/" + path + "_" + palette.getPath().replace('/', '_') + ".png");
			var image = read(texture);
			int[] keys = read(KEY).pixels();
			int[] colors = read(palette).pixels();
			int[] pixels = image.pixels().clone();
			for (int i = 0; i < pixels.length; i++) {
				for (int k = 0; k < keys.length && k < colors.length; k++) {
					if ((pixels[i] & 0xFFFFFF) == (keys[k] & 0xFFFFFF)) {
						pixels[i] = pixels[i] & 0xFF000000 | colors[k] & 0xFFFFFF;
						break;
					}
				}
			}
			textures.register(location, new SimpleTexture(location.toString(), image.width(), image.height(), pixels));
			return new Paletted(location);
		});
	}

	private SimpleTexture.Image read(Identifier id) {
		return SimpleTexture.Image.read(id.getPath().startsWith("textures/") ? id : id.withPath(path -> "textures/" + path + ".png"), resources);
	}

	/** Where a prepared texture is and how uvs map into it. */
	public interface Handle {
		Identifier textureLocation();

		float getU(float u);

		float getV(float v);
	}

	/** A texture of its own: uvs unchanged. */
	private record Paletted(Identifier textureLocation) implements Handle {
		@Override
		public float getU(float u) {
			return u;
		}

		@Override
		public float getV(float v) {
			return v;
		}
	}
}
