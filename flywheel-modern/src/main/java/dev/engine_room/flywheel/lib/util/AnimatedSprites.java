package dev.engine_room.flywheel.lib.util;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * The animated atlas sprites that instances are drawn with, whose current frame the engine keeps
 * up to date. The sprites belong to the atlas of the current resources, so the set is cleared
 * when they reload.
 */
public final class AnimatedSprites {
	/**
	 * A concurrent set, so tracking from several threads is allowed and tracking a sprite twice
	 * keeps one entry.
	 */
	private static final Set<TextureAtlasSprite> SPRITES = ConcurrentHashMap.newKeySet();

	private AnimatedSprites() {
	}

	public static void track(TextureAtlasSprite sprite) {
		SPRITES.add(sprite);
	}

	public static List<TextureAtlasSprite> tracked() {
		// A snapshot in no set order. Sprites tracked or cleared after this call do not change the
		// returned list.
		return List.copyOf(SPRITES);
	}

	public static void clear() {
		SPRITES.clear();
	}
}
