// Stand-in for renderpearl's GlProgram: a linked OpenGL program; subclasses may map the pipeline's push constants to a uniform block.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Objects;
import java.util.function.BiFunction;

public class GlProgram {
	private static BiFunction<RenderPipeline, Integer, GlProgram> factory = (pipeline, handle) -> new GlProgram(handle, String.valueOf(pipeline.getLocation()));

	private final int handle;
	private final String label;

	public GlProgram(int handle, String label) {
		this.handle = handle;
		this.label = label;
	}

	/** Replaces what wraps each newly linked program of a pipeline (by default a plain GlProgram). */
	public static void setFactory(BiFunction<RenderPipeline, Integer, GlProgram> factory) {
		GlProgram.factory = Objects.requireNonNull(factory);
	}

	static GlProgram create(RenderPipeline pipeline, int handle) {
		return factory.apply(pipeline, handle);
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
