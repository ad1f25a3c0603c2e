// Stand-in for Iris's RenderTargets: the pack's colour targets colortex0.. (a main and an alt texture each, swapped by the passes that flip them) and its depth textures: depthtex0 drawn by the world programs, depthtex1 its copy from before translucents.
package net.irisshaders.iris.targets;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.*;

import java.util.*;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.pipeline.GraphicsBackend;

import org.lwjgl.opengl.GL45C;

public class RenderTargets {
	/** Copy source and destination, sampled and drawn to. */
	static final int USAGE = 15;

	private final int width;
	private final int height;
	private final Target[] targets;
	/**
	 * There is no depthtex2 here; Iris also keeps the depth from before the hand is drawn.
	 */
	private final GpuTextureView[] depth = new GpuTextureView[2];

	/** Targets of the formats, and the two depth textures, all of the size. */
	public RenderTargets(int width, int height, InternalTextureFormat[] formats) {
		this.width = width;
		this.height = height;
		targets = new Target[formats.length];
		for (int i = 0; i < formats.length; i++) {
			targets[i] = new Target("colortex" + i, formats[i].gpuFormat(), width, height);
		}
		for (int i = 0; i < 2; i++) {
			depth[i] = view("depthtex" + i, GpuFormat.D32_FLOAT, width, height);
		}
	}

	/** A view of a new single-level texture of the format and size. */
	public static GpuTextureView view(String label, GpuFormat format, int width, int height) {
		var device = RenderSystem.getDevice();
		return device.createTextureView(device.createTexture("iris " + label, USAGE, format, width, height, 1, 1));
	}

	public Target get(int index) {
		return targets[index];
	}

	public int count() {
		return targets.length;
	}

	/** depthtex0 (drawn to) or depthtex1 (before translucents). */
	public GpuTextureView getDepthTextureView(int index) {
		return depth[index];
	}

	public int getCurrentWidth() {
		return width;
	}

	public int getCurrentHeight() {
		return height;
	}

	/** The plan's attachments (the alt or main texture of each), with depthtex0 when depth is asked for. */
	public RenderFramebuffer createMergedFramebuffer(ColorAttachmentPlan plan, boolean depth) {
		var views = new ArrayList<GpuTextureView>();
		plan.targets().forEach(target -> views.add(get(target.index()).getTextureView(target.alt(), false)));
		return new RenderFramebuffer(views, depth ? this.depth[0] : null);
	}

	/** depthtex1 = depthtex0. */
	public void copyPreTranslucentDepth() {
		Iris.getRenderBackend().commands().copyTexture(depth[0].texture(), depth[1].texture(), width, height);
	}

	/** Every colour texture cleared to (0, 0, 0, 1), depthtex0 to the far plane. */
	public void clear() {
		var views = new ArrayList<GpuTextureView>();
		for (var target : targets) {
			views.addAll(List.of(target.main, target.alt));
		}
		Iris.getRenderBackend().commands().clearColors(views, new org.joml.Vector4f());
		Iris.getRenderBackend().commands().clearDepth(depth[0], 0.0F);
	}

	public void destroy() {
		for (var target : targets) {
			target.destroy();
		}
		for (var view : depth) {
			close(view);
		}
	}

	/** Closes the view and its texture. */
	public static void close(GpuTextureView view) {
		GpuTexture texture = view.texture();
		view.close();
		texture.close();
	}

	/** One colour target: its main and alt textures. */
	public static final class Target {
		private final GpuTextureView main;
		private final GpuTextureView alt;

		Target(String name, GpuFormat format, int width, int height) {
			main = view(name, format, width, height);
			alt = view(name + " alt", format, width, height);
		}

		/** The alt or main texture (the stand-in's targets have one mip level, so the second argument changes nothing). */
		public GpuTextureView getTextureView(boolean alt, boolean mipmapped) {
			return alt ? this.alt : main;
		}

		/** Regenerates the mip chain of the texture (OpenGL; Vulkan targets have a single level). */
		public void generateMipmaps(boolean alt) {
			if (!GraphicsBackend.isVulkan()) {
				GL45C.glGenerateTextureMipmap(((com.mojang.renderpearl.backend.opengl.GlTexture) getTextureView(alt, false).texture()).glId());
			}
		}

		void destroy() {
			close(main);
			close(alt);
		}
	}
}
