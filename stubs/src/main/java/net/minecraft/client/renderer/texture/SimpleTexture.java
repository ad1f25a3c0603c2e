// Stand-in for modern Minecraft's SimpleTexture: a texture read from a PNG resource; an unreadable one is the missing texture (a 16x16 magenta and black checkerboard).
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
	/** Reads and uploads the PNG at the location (such as minecraft:textures/block/stone.png). */
	public SimpleTexture(Identifier location, ResourceManager resources) {
		var image = Image.read(location, resources);
		upload(location.toString(), image.width, image.height, image.pixels);
	}

	/** Uploads the pixels (0xAARRGGBB, row 0 first) made by the game. */
	public SimpleTexture(String label, int width, int height, int[] pixels) {
		upload(label, width, height, pixels);
	}

	/** Pixels as 0xAARRGGBB, row 0 (the top) first. */
	public record Image(int width, int height, int[] pixels) {
		public static final Image MISSING = missing();

		/** The PNG at the location, or the missing texture when it cannot be read. */
		public static Image read(Identifier location, ResourceManager resources) {
			var resource = resources.getResource(location);
			if (resource.isPresent()) {
				try (var stream = resource.get().open()) {
					var image = ImageIO.read(stream);
					if (image != null) {
						int w = image.getWidth();
						int h = image.getHeight();
						return new Image(w, h, image.getRGB(0, 0, w, h, null, 0, w));
					}
				} catch (IOException e) {
					// An unreadable image counts as missing.
				}
			}
			return MISSING;
		}

		private static Image missing() {
			int[] pixels = new int[16 * 16];
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					pixels[y * 16 + x] = (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000;
				}
			}
			return new Image(16, 16, pixels);
		}
	}
}
