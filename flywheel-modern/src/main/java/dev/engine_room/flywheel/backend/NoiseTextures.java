/*
 * Keeps noise textures loaded from the current resources. reload builds each new texture before
 * closing the old one, and getTextureView throws until the first reload has run.
 */
package dev.engine_room.flywheel.backend;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.lib.util.ResourceUtil;

import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * Noise textures for dithering OIT, read from resources on each reload.
 */
public final class NoiseTextures {
	/**
	 * 64x64 blue noise, the same value in every channel.
	 */
	public static final NoiseTexture BLUE_NOISE = new NoiseTexture(ResourceUtil.rl("textures/noise/blue.png"));

	private NoiseTextures() {
	}

	public static void reload(ResourceManager manager) {
		BLUE_NOISE.reload(manager);
	}

	public static final class NoiseTexture {
		private final Identifier location;
		private @Nullable SimpleTexture texture;

		private NoiseTexture(Identifier location) {
			this.location = location;
		}

		/**
		 * The new texture is assigned before the old one is closed, so the field never points at a
		 * texture that is already closed.
		 */
		private void reload(ResourceManager manager) {
			var previous = texture;
			texture = new SimpleTexture(location, manager);
			if (previous != null) {
				previous.close();
			}
		}

		/**
		 * Throws IllegalStateException while texture is still null, that is, before any reload has
		 * run.
		 */
		public GpuTextureView getTextureView() {
			if (texture == null) {
				throw new IllegalStateException("Noise texture " + location + " is not loaded yet");
			}
			return texture.getTextureView();
		}
	}
}
