// Stand-in for Distant Horizons' EDhApiRenderPass: which of DH's passes a render event belongs to.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiRenderPass {
	OPAQUE,
	TRANSPARENT
}
