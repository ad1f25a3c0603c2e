// Stand-in for renderpearl's GlProgram: a linked OpenGL program; subclasses may map the pipeline's push constants to a uniform block.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class GlProgram {
	private final int handle;
	private final String label;

	public GlProgram(int handle, String label) {
		this.handle = handle;
		this.label = label;
	}

	/** Wraps a newly linked program of the pipeline. */
	static GlProgram create(RenderPipeline pipeline, int handle) {
		return new GlProgram(handle, String.valueOf(pipeline.getLocation()));
	}

	public int handle() {
		return handle;
	}

	@Override
	public String toString() {
		return "GlProgram[" + label + ", " + handle + "]";
	}

	/** The uniform block the pipeline's push constants are read from; null when the program has none. */
	public Uniform.Ubo pushConstant() {
		return null;
	}
}
