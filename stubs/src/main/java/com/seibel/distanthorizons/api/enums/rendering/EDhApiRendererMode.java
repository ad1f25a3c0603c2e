// Stand-in for Distant Horizons' EDhApiRendererMode: how LoDs are drawn; DEFAULT is the normal LoD renderer.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiRendererMode {
	DEFAULT
}
