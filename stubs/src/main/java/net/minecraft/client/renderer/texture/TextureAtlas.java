// Stand-in for modern Minecraft's TextureAtlas: 16x16 sprites stitched into one texture in a grid; each is textures/block/<name>.png, or made up (a light speckle the block colour tints) when the resource is missing.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
	public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
	private static final int SPRITE = 16;

	private final Map<String, TextureAtlasSprite> sprites = new HashMap<>();

	public TextureAtlas(Identifier location, ResourceManager resources, List<String> spriteNames) {
		int columns = (int) Math.ceil(Math.sqrt(spriteNames.size()));
		int rows = (spriteNames.size() + columns - 1) / columns;
		int width = columns * SPRITE;
		int height = rows * SPRITE;
		int[] pixels = new int[width * height];
		for (int i = 0; i < spriteNames.size(); i++) {
			String name = spriteNames.get(i);
			int x0 = i % columns * SPRITE;
			int y0 = i / columns * SPRITE;
			var image = SimpleTexture.Image.read(Identifier.withDefaultNamespace("textures/block/" + name + ".png"), resources);
			boolean found = image != SimpleTexture.Image.MISSING && image.width() >= SPRITE && image.height() >= SPRITE;
			for (int y = 0; y < SPRITE; y++) {
				for (int x = 0; x < SPRITE; x++) {
					pixels[(y0 + y) * width + x0 + x] = found ? image.pixels()[y * image.width() + x] : madeUp(name, x, y);
				}
			}
			sprites.put(name, new TextureAtlasSprite(name, (float) x0 / width, (float) y0 / height, (float) (x0 + SPRITE) / width,
					(float) (y0 + SPRITE) / height));
		}
		upload(location.toString(), width, height, pixels);
	}

	/** The sprite of that name; unknown names get the first sprite. */
	public TextureAtlasSprite getSprite(String name) {
		var sprite = sprites.get(name);
		// Unknown names get whichever sprite the hash map yields first, and NoSuchElementException
		// when there are none; the game gives its missing-texture sprite.
		return sprite != null ? sprite : sprites.values().iterator().next();
	}

	/** White for "white", else a speckle of light greys, framed for glass. */
	private static int madeUp(String name, int x, int y) {
		if (name.equals("white")) {
			return 0xFFFFFFFF;
		}
		if (name.contains("glass") && (x == 0 || y == 0 || x == SPRITE - 1 || y == SPRITE - 1)) {
			return 0xFF909090;
		}
		int hash = (name.hashCode() * 31 + x) * 31 + y;
		hash ^= hash >>> 13;
		hash *= 0x5BD1E995;
		int grey = 200 + ((hash >>> 16) & 0x37);
		return 0xFF000000 | grey << 16 | grey << 8 | grey;
	}
}
