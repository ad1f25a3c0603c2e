// Stand-in for renderpearl's RenderPipeline: an immutable description of a pipeline (shaders, defines, bind groups, colour targets, depth state, vertex bindings, topology), compared by identity.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
	private final Identifier location;
	private final Map<ShaderType, Identifier> shaders;
	private final ShaderDefines shaderDefines;
	private final List<BindGroupLayout> bindGroupLayouts;
	private final List<ColorTargetState> colorTargetStates;
	private final DepthStencilState depthStencilState;
	private final PolygonMode polygonMode;
	private final boolean cull;
	private final List<VertexFormat> vertexFormatBindings;
	private final PrimitiveTopology primitiveTopology;
	private final int pushConstantSize;
	private final int sortKey;

	protected RenderPipeline(Identifier location, Map<ShaderType, Identifier> shaders, ShaderDefines shaderDefines,
			List<BindGroupLayout> bindGroupLayouts, ColorTargetState[] colorTargetStates, DepthStencilState depthStencilState,
			PolygonMode polygonMode, boolean cull, VertexFormat[] vertexFormatBindings, PrimitiveTopology primitiveTopology,
			int pushConstantSize, int sortKey) {
		this.location = location;
		this.shaders = Collections.unmodifiableMap(new EnumMap<>(shaders));
		this.shaderDefines = shaderDefines;
		this.bindGroupLayouts = List.copyOf(bindGroupLayouts);
		this.colorTargetStates = List.of(colorTargetStates);
		this.depthStencilState = depthStencilState;
		this.polygonMode = polygonMode;
		this.cull = cull;
		this.vertexFormatBindings = Collections.unmodifiableList(Arrays.asList(vertexFormatBindings.clone()));
		this.primitiveTopology = primitiveTopology;
		this.pushConstantSize = pushConstantSize;
		this.sortKey = sortKey;
	}

	public static Builder builder(Snippet... snippets) {
		var builder = new Builder();
		for (var snippet : snippets) {
			snippet.apply(builder);
		}
		return builder;
	}

	public Identifier getLocation() {
		return location;
	}

	public Map<ShaderType, Identifier> getShaders() {
		return shaders;
	}

	public ShaderDefines getShaderDefines() {
		return shaderDefines;
	}

	public List<BindGroupLayout> getBindGroupLayouts() {
		return bindGroupLayouts;
	}

	public List<ColorTargetState> getColorTargetStates() {
		return colorTargetStates;
	}

	/** Null without a depth attachment. */
	public DepthStencilState getDepthStencilState() {
		return depthStencilState;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public boolean isCull() {
		return cull;
	}

	/** The vertex format of each binding slot; a slot without a buffer holds null. */
	public List<VertexFormat> getVertexFormatBindings() {
		return vertexFormatBindings;
	}

	public PrimitiveTopology getPrimitiveTopology() {
		return primitiveTopology;
	}

	public int pushConstantSize() {
		return pushConstantSize;
	}

	public int getSortKey() {
		return sortKey;
	}

	/** Whether the pipeline draws with a depth attachment. */
	public boolean wantsDepthTexture() {
		return depthStencilState != null;
	}

	/** Settings shared by several pipelines, applied to a builder first. */
	public interface Snippet {
		void apply(Builder builder);
	}

	public static final class Builder {
		private final Map<ShaderType, Identifier> shaders = new EnumMap<>(ShaderType.class);
		private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
		private final List<ColorTargetState> colorTargetStates = new ArrayList<>();
		private final List<VertexFormat> vertexFormatBindings = new ArrayList<>();
		private final Set<String> flags = new HashSet<>();
		private Identifier location;
		private DepthStencilState depthStencilState;
		private boolean cull = true;
		private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;

		private Builder() {
		}

		public Builder withLocation(Identifier location) {
			this.location = location;
			return this;
		}

		public Builder withVertexShader(String shader) {
			return withVertexShader(Identifier.withDefaultNamespace(shader));
		}

		public Builder withVertexShader(Identifier shader) {
			shaders.put(ShaderType.VERTEX, shader);
			return this;
		}

		public Builder withFragmentShader(String shader) {
			return withFragmentShader(Identifier.withDefaultNamespace(shader));
		}

		public Builder withFragmentShader(Identifier shader) {
			shaders.put(ShaderType.FRAGMENT, shader);
			return this;
		}

		/** A bare define the shaders are compiled with. */
		public Builder withShaderDefine(String flag) {
			flags.add(flag);
			return this;
		}

		public Builder withBindGroupLayout(BindGroupLayout layout) {
			bindGroupLayouts.add(layout);
			return this;
		}

		public Builder withDepthStencilState(DepthStencilState state) {
			depthStencilState = state;
			return this;
		}

		public Builder withColorTargetState(ColorTargetState state) {
			colorTargetStates.add(state);
			return this;
		}

		public Builder withCull(boolean cull) {
			this.cull = cull;
			return this;
		}

		public Builder withPrimitiveTopology(PrimitiveTopology topology) {
			primitiveTopology = topology;
			return this;
		}

		public Builder withVertexBinding(int slot, VertexFormat format) {
			while (vertexFormatBindings.size() <= slot) {
				vertexFormatBindings.add(null);
			}
			vertexFormatBindings.set(slot, format);
			return this;
		}

		public RenderPipeline build() {
			return new RenderPipeline(location, shaders, new ShaderDefines(Map.of(), Set.copyOf(flags)), bindGroupLayouts,
					colorTargetStates.toArray(ColorTargetState[]::new), depthStencilState, PolygonMode.FILL, cull,
					vertexFormatBindings.toArray(VertexFormat[]::new), primitiveTopology, 0, 0);
		}
	}
}
