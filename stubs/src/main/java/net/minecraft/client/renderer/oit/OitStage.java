// Stand-in for modern Minecraft's OitStage: the three stages of Improved Transparency, each drawing every translucent thing once.
package net.minecraft.client.renderer.oit;

public enum OitStage {
	/** The nearest and farthest translucent depth per pixel. */
	DEPTH_BOUNDS,
	/** The absorbance in four depth bins between those bounds. */
	TRANSMITTANCE,
	/** Colour weighted by the transmittance in front of it. */
	ACCUMULATE
}
