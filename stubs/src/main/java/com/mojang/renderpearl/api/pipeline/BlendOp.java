// Stand-in for renderpearl's BlendOp: how a blend equation combines the scaled source and destination.
package com.mojang.renderpearl.api.pipeline;

public enum BlendOp {
	ADD,
	MAX
}
