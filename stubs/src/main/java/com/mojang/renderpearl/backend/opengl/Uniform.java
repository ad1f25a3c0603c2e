// Stand-in for renderpearl's OpenGL Uniform: where a program's named uniform is bound: a uniform block's binding point, a sampler's texture unit or a texel buffer's unit.
package com.mojang.renderpearl.backend.opengl;

public sealed interface Uniform {
	/** A uniform block read from the buffer range bound at this binding point. */
	record Ubo(int blockBinding) implements Uniform {
	}

	/** A sampler reading the texture and sampler bound to this unit. */
	record Sampler(int unit) implements Uniform {
	}

	/** A buffer sampler: the slice is viewed through this buffer texture (of the internal format) bound to the unit. */
	record TexelBuffer(int unit, int texture, int internalFormat) implements Uniform {
	}
}
