// Stand-in for renderpearl's UniformType: the kinds of uniform a bind group declares.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
	UNIFORM_BUFFER,
	COMBINED_IMAGE_SAMPLER,
	TEXEL_BUFFER
}
