// Stand-in for renderpearl's BindGroupLayout: the named uniforms (buffers, samplers, texel buffers) a pipeline binds, in order.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<UniformDescription> uniforms) {
	public static Builder builder() {
		return new Builder();
	}

	/** Every layout's uniforms, layout after layout. */
	public static Iterable<UniformDescription> flattenUniforms(List<BindGroupLayout> layouts) {
		return layouts.stream().flatMap(layout -> layout.uniforms().stream()).toList();
	}

	public record UniformDescription(String name, UniformType type) {
	}

	public static final class Builder {
		private final List<UniformDescription> uniforms = new ArrayList<>();

		public Builder withUniform(String name, UniformType type) {
			uniforms.add(new UniformDescription(name, type));
			return this;
		}

		public BindGroupLayout build() {
			return new BindGroupLayout(List.copyOf(uniforms));
		}
	}
}
