// Stand-in for OptiFine 1.12.2's GlBlendState: a "blend.<program>" setting from shaders.properties.
package net.optifine.render;

public class GlBlendState {
	public final boolean enabled;
	public final int srcFactor;
	public final int dstFactor;
	public final int srcFactorAlpha;
	public final int dstFactorAlpha;

	public GlBlendState(boolean enabled, int srcFactor, int dstFactor, int srcFactorAlpha, int dstFactorAlpha) {
		this.enabled = enabled;
		this.srcFactor = srcFactor;
		this.dstFactor = dstFactor;
		this.srcFactorAlpha = srcFactorAlpha;
		this.dstFactorAlpha = dstFactorAlpha;
	}
}
