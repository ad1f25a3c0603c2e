// Stand-in for Sodium's SpriteUtil: records the atlas sprites visible terrain shows this frame, which are the ones to animate (the game's atlas animates none yet).
package net.caffeinemc.mods.sodium.api.texture;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class SpriteUtil {
	public static final SpriteUtil INSTANCE = new SpriteUtil();

	private final Set<TextureAtlasSprite> active = new HashSet<>();

	public void markSpriteActive(TextureAtlasSprite sprite) {
		active.add(sprite);
	}

	/** Forgets last frame's sprites. */
	public void beginFrame() {
		active.clear();
	}
}
