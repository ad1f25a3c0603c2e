// Stand-in for ausm's per-program directives: draw buffers named in the source, viewport scale and flips from shaders.properties.
package com.luna.ausm.api.pipeline.pack;

import com.luna.ausm.api.pipeline.fbo.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ShaderProgramDirectives {
	/** The buffers the program writes; empty means colortex0 alone. */
	public final List<Attachment> drawBuffers;
	public final ViewportScale viewportScale;
	/** {@code flip.<program>.colortexN=true|false} overrides; absent buffers flip when they are written. */
	public final Map<Attachment, Boolean> flipOverrides;

	public ShaderProgramDirectives(List<Attachment> drawBuffers, ViewportScale viewportScale, Map<Attachment, Boolean> flipOverrides) {
		this.drawBuffers = drawBuffers;
		this.viewportScale = viewportScale;
		this.flipOverrides = flipOverrides;
	}

	public ViewportScale viewportScale() {
		return viewportScale;
	}

	/** The attachments swapped after a fullscreen pass writing {@code written}: each written one unless told not to, plus forced ones. */
	public Attachment[] flippedAttachments(List<Attachment> written) {
		List<Attachment> result = new ArrayList<>();
		for (Attachment attachment : written) {
			if (flipOverrides.getOrDefault(attachment, true)) {
				result.add(attachment);
			}
		}
		for (Map.Entry<Attachment, Boolean> entry : flipOverrides.entrySet()) {
			if (entry.getValue() && !written.contains(entry.getKey())) {
				result.add(entry.getKey());
			}
		}
		return result.toArray(new Attachment[0]);
	}

	/** {@code scale.<program>=<scale> [<offsetX> <offsetY>]}: the fraction of the screen a fullscreen pass covers. */
	public record ViewportScale(float scale) {
		public static final ViewportScale FULL = new ViewportScale(1.0f);

		public int width(int screenWidth) {
			return Math.max(1, (int) (screenWidth * scale));
		}

		public int height(int screenHeight) {
			return Math.max(1, (int) (screenHeight * scale));
		}
	}
}
