// Stand-in for renderpearl's RenderPassDescriptor: a render pass's label, area, colour attachments (null for an unused slot) and depth attachment.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

public final class RenderPassDescriptor {
	private final Supplier<String> label;
	private final RenderPass.RenderArea renderArea;
	private final List<Attachment<Optional<Vector4fc>>> colorAttachments;
	private final Attachment<OptionalDouble> depthAttachment;

	private RenderPassDescriptor(Supplier<String> label, RenderPass.RenderArea renderArea,
			List<Attachment<Optional<Vector4fc>>> colorAttachments, Attachment<OptionalDouble> depthAttachment) {
		this.label = label;
		this.renderArea = renderArea;
		this.colorAttachments = Collections.unmodifiableList(colorAttachments);
		this.depthAttachment = depthAttachment;
	}

	public static Builder builder(Supplier<String> label) {
		return new Builder(label);
	}

	public Supplier<String> label() {
		return label;
	}

	/** The area given, else the whole of the depth attachment, or of the first colour attachment without one. */
	public RenderPass.RenderArea renderArea() {
		return renderArea;
	}

	public List<Attachment<Optional<Vector4fc>>> colorAttachments() {
		return colorAttachments;
	}

	public Attachment<OptionalDouble> depthAttachment() {
		return depthAttachment;
	}

	/** A texture view drawn to, with the value it is cleared to first, if any. */
	public record Attachment<T>(GpuTextureView textureView, T clear) {
	}

	public static final class Builder {
		private final Supplier<String> label;
		private final List<Attachment<Optional<Vector4fc>>> colors = new ArrayList<>();
		private RenderPass.RenderArea renderArea;
		private Attachment<OptionalDouble> depth;

		private Builder(Supplier<String> label) {
			this.label = label;
		}

		public Builder withRenderArea(RenderPass.RenderArea renderArea) {
			this.renderArea = renderArea;
			return this;
		}

		public Builder withColorAttachment(GpuTextureView view) {
			colors.add(new Attachment<>(view, Optional.empty()));
			return this;
		}

		public Builder withUnusedColorAttachment() {
			colors.add(null);
			return this;
		}

		public Builder withDepthAttachment(GpuTextureView view) {
			depth = new Attachment<>(view, OptionalDouble.empty());
			return this;
		}

		public RenderPassDescriptor build() {
			var area = renderArea;
			if (area == null) {
				var first = depth != null ? depth.textureView() : colors.stream().filter(a -> a != null).map(Attachment::textureView).findFirst().orElseThrow();
				area = new RenderPass.RenderArea(0, 0, first.getWidth(0), first.getHeight(0));
			}
			return new RenderPassDescriptor(label, area, new ArrayList<>(colors), depth);
		}
	}
}
