// Stand-in for blaze3d's RenderTarget: a colour texture (RGBA8) and, if asked for, a depth texture (D32F, or the format given) of one size, with views.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
	private static final int USAGE = GpuDevice.TEXTURE_COPY_DST | GpuDevice.TEXTURE_COPY_SRC | GpuDevice.TEXTURE_BINDING
			| GpuDevice.TEXTURE_RENDER_ATTACHMENT;

	public final int width;
	public final int height;
	private final GpuTexture colorTexture;
	private final GpuTextureView colorTextureView;
	private final GpuTexture depthTexture;
	private final GpuTextureView depthTextureView;

	public RenderTarget(String label, int width, int height, boolean useDepth) {
		this(label, width, height, useDepth ? GpuFormat.D32_FLOAT : null);
	}

	/** A target whose depth texture has the given format (none if null). */
	public RenderTarget(String label, int width, int height, GpuFormat depthFormat) {
		boolean useDepth = depthFormat != null;
		this.width = width;
		this.height = height;
		var device = RenderSystem.getDevice();
		colorTexture = device.createTexture(label + " / Color", USAGE, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
		colorTextureView = device.createTextureView(colorTexture);
		depthTexture = useDepth ? device.createTexture(label + " / Depth", USAGE, depthFormat, width, height, 1, 1) : null;
		depthTextureView = useDepth ? device.createTextureView(depthTexture) : null;
	}

	public GpuTexture getColorTexture() {
		return colorTexture;
	}

	public GpuTextureView getColorTextureView() {
		return colorTextureView;
	}

	public GpuTexture getDepthTexture() {
		return depthTexture;
	}

	public GpuTextureView getDepthTextureView() {
		return depthTextureView;
	}

	public void destroyBuffers() {
		colorTextureView.close();
		colorTexture.close();
		if (depthTexture != null) {
			depthTextureView.close();
			depthTexture.close();
		}
	}
}
