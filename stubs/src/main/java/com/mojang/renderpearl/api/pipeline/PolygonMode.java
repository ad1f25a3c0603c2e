// Stand-in for renderpearl's PolygonMode: how a pipeline rasterises its polygons.
package com.mojang.renderpearl.api.pipeline;

public enum PolygonMode {
	FILL
}
