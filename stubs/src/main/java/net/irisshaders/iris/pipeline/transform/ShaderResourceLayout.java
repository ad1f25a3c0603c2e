// Stand-in for Iris's ShaderResourceLayout: what a program binds: its descriptors (samplers, images, uniform and storage blocks, at the bindings the patcher gives them) and its loose uniforms (gathered into the IrisUniforms block).
package net.irisshaders.iris.pipeline.transform;

import java.util.*;

/** Uniforms: name to GLSL type, in the block's member order. */
public record ShaderResourceLayout(List<Descriptor> descriptors, Map<String, String> uniforms) {
	/** The block the loose uniforms are gathered into. */
	public static final String UNIFORM_BLOCK = "IrisUniforms";
	/** The block a terrain program's chunkOffset is read from (the game's per-section block). */
	public static final String CHUNK_BLOCK = "ChunkSection";

	public Descriptor descriptor(String name) {
		return descriptors.stream().filter(d -> d.name().equals(name)).findFirst().orElse(null);
	}

	/**
	 * A resource: its GLSL name, its GLSL type upper-cased (SAMPLER2D, ISAMPLERBUFFER, UIMAGE2D; the
	 * layout qualifiers for blocks), kind, descriptor set, the binding it is patched to, and the
	 * binding the pack declared (the storage buffer index; -1 if none).
	 */
	public record Descriptor(String name, String type, Kind kind, int set, int binding, int declared) {
	}

	public enum Kind {
		SAMPLER, IMAGE, UNIFORM, STORAGE
	}
}
