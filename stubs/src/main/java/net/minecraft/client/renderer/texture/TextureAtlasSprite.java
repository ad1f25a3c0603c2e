// Stand-in for modern Minecraft's TextureAtlasSprite: one image's place in an atlas, as uv bounds.
package net.minecraft.client.renderer.texture;

public final class TextureAtlasSprite {
	private final String name;
	private final float u0;
	private final float v0;
	private final float u1;
	private final float v1;

	public TextureAtlasSprite(String name, float u0, float v0, float u1, float v1) {
		this.name = name;
		this.u0 = u0;
		this.v0 = v0;
		this.u1 = u1;
		this.v1 = v1;
	}

	public String name() {
		return name;
	}

	/** The atlas u at the fraction (0-1) across the sprite. */
	public float getU(float fraction) {
		return u0 + (u1 - u0) * fraction;
	}

	/** The atlas v at the fraction (0-1) down the sprite. */
	public float getV(float fraction) {
		return v0 + (v1 - v0) * fraction;
	}
}
