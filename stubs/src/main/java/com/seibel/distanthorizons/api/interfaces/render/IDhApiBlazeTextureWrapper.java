// Stand-in for Distant Horizons' IDhApiBlazeTextureWrapper: a Blaze3D texture DH owns.
package com.seibel.distanthorizons.api.interfaces.render;

public interface IDhApiBlazeTextureWrapper {
	/** {@code Object[] {GpuTexture, GpuTextureView}}. */
	Object getWrappedMcObject();
}
