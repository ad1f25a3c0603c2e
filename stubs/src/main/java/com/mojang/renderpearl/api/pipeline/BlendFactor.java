// Stand-in for renderpearl's BlendFactor: the factors a blend equation scales its source and destination by.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFactor {
	ONE
}
