// Stand-in for Distant Horizons' IDhApiConfig: DH's options, by group, each read with getValue().
package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode;

public interface IDhApiConfig {
	Graphics graphics();

	interface Graphics {
		/** Whether LoDs are drawn. */
		Value<Boolean> renderingEnabled();

		Value<EDhApiRendererMode> renderingMode();

		/** How far LoDs reach, in chunks. */
		Value<Integer> chunkRenderDistance();
	}

	interface Value<T> {
		T getValue();
	}
}
