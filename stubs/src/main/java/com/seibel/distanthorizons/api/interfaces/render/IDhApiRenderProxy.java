// Stand-in for Distant Horizons' IDhApiRenderProxy: what DH's renderer tells other mods: its engine, its LoD depth texture and that depth's conventions.
package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingEngine;
import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiRenderProxy {
	EDhApiRenderingEngine getRenderingEngine();

	/** The LoD depth texture (D32F, the main target's size); fails before DH has drawn. */
	DhApiResult<IDhApiBlazeTextureWrapper> getDhDepthTextureBlazeWrapper();

	/** The LoD depth texture's OpenGL name; fails on other devices and before DH has drawn. */
	DhApiResult<Integer> getDhDepthTextureGlId();

	DepthDirection getDepthDirection();

	EDhApiDepthRange getDepthRange();

	/** Which way DH's depth runs: the far plane (and empty pixels) at farDepth, the near plane at the other end. */
	enum DepthDirection {
		FAR_TO_NEAR(0.0F);

		public final float farDepth;

		DepthDirection(float farDepth) {
			this.farDepth = farDepth;
		}
	}
}
