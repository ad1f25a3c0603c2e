// Stand-in for Sodium's FogParameters: the fog colour and distances terrain is drawn with.
package net.caffeinemc.mods.sodium.client.util;

public record FogParameters(float red, float green, float blue, float alpha, float start, float end) {
	/** No fog: zero alpha leaves colours as they are. */
	public static final FogParameters NONE = new FogParameters(0.0F, 0.0F, 0.0F, 0.0F, Float.MAX_VALUE, Float.MAX_VALUE);
}
