// Stand-in for renderpearl's VertexFormat: the named attributes of one vertex buffer binding, packed in order, and its step rate (0 per vertex, above 0 per that many instances).
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public final class VertexFormat {
	private final int stepRate;
	private final List<Element> elements;
	private final int vertexSize;

	private VertexFormat(int stepRate, List<Element> elements, int vertexSize) {
		this.stepRate = stepRate;
		this.elements = elements;
		this.vertexSize = vertexSize;
	}

	public static Builder builder(int stepRate) {
		return new Builder(stepRate);
	}

	public int getVertexSize() {
		return vertexSize;
	}

	public int getStepRate() {
		return stepRate;
	}

	public List<Element> getElements() {
		return elements;
	}

	public record Element(String name, int offset, GpuFormat format) {
	}

	public static final class Builder {
		private final int stepRate;
		private final List<Element> elements = new ArrayList<>();
		private int size;

		private Builder(int stepRate) {
			this.stepRate = stepRate;
		}

		/** An attribute taking its format's size. */
		public Builder addAttribute(String name, GpuFormat format) {
			return addAttribute(name, format.componentCount() * switch (format.componentType()) {
				case UNORM_8, SNORM_8, UINT_8, SINT_8 -> 1;
				case UNORM_16, SNORM_16, FLOAT_16, UINT_16, SINT_16 -> 2;
				case FLOAT_32, UINT_32, SINT_32 -> 4;
			}, format);
		}

		/** An attribute taking the given bytes (its format padded). */
		public Builder addAttribute(String name, int bytes, GpuFormat format) {
			elements.add(new Element(name, size, format));
			size += bytes;
			return this;
		}

		public VertexFormat build() {
			return new VertexFormat(stepRate, List.copyOf(elements), size);
		}
	}
}
