// Stand-in for renderpearl's PrimitiveTopology: how a pipeline assembles vertices (quads are drawn as two triangles each).
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
	TRIANGLES,
	QUADS
}
