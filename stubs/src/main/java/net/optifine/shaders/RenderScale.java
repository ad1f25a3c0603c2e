// Stand-in for OptiFine 1.12.2's RenderScale: a composite program's "scale.<program>" viewport scale and offset.
package net.optifine.shaders;

public class RenderScale {
	private final float scale;
	private final float offsetX;
	private final float offsetY;

	public RenderScale(float scale, float offsetX, float offsetY) {
		this.scale = scale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public float getScale() {
		return scale;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}
}
