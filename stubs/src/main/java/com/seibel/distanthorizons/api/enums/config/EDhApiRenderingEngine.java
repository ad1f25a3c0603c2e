// Stand-in for Distant Horizons' EDhApiRenderingEngine: the graphics API DH draws with; this stand-in draws through Blaze3D (renderpearl) on every device.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiRenderingEngine {
	BLAZE_3D
}
