// Stand-in for Distant Horizons' EDhApiDepthRange: the clip-space depth range of DH's projection (the device's: 0..1 on Vulkan, -1..1 on OpenGL).
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiDepthRange {
	ZERO_TO_POS_ONE,
	NEG_ONE_TO_POS_ONE
}
