package dev.engine_room.flywheel.backend.engine.indirect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.OitConfig;
import dev.engine_room.flywheel.backend.compile.OitMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.jspecify.annotations.Nullable;

/**
 * The engine's wavelet OIT targets at the main target's size: depth bounds (near and far, blended
 * MAX), four coefficient targets of four absorbance bins each, the accumulated colour, the
 * additive emission, and a colour target the result is composited into. The bounds later stages
 * read can be switched to another view (the culled bounds) for the rest of a frame.
 */
public final class OitFramebuffer {
	public static final GpuFormat DEPTH_BOUNDS_FORMAT = GpuFormat.RGBA32_FLOAT;
	public static final GpuFormat COEFFICIENTS_FORMAT = GpuFormat.RGBA16_FLOAT;
	public static final GpuFormat ACCUMULATE_FORMAT = GpuFormat.RGBA16_FLOAT;
	private final List<Runnable> closers = new ArrayList<>();
	private final GpuTextureView[] coefficients = new GpuTextureView[4];
	private GpuTextureView depthBounds;
	private GpuTextureView accumulate;
	private GpuTextureView emission;
	private GpuTextureView composite;
	private @Nullable GpuTextureView boundsRead;
	private int width;
	private int height;

	/**
	 * Sizes the targets, reads the own bounds again and clears everything: the bounds to
	 * -1e30 (nothing drawn), the rest to zero.
	 */
	public void beginFrame(int width, int height) {
		// Targets are recreated only on a size change. delete resets the size to 0, so the next
		// call after it recreates them.
		if (width != this.width || height != this.height) {
			delete();
			this.width = width;
			this.height = height;
			depthBounds = create("depth bounds", DEPTH_BOUNDS_FORMAT);
			for (int i = 0; i < 4; i++) {
				coefficients[i] = create("coefficients " + i, COEFFICIENTS_FORMAT);
			}
			accumulate = create("accumulate", ACCUMULATE_FORMAT);
			emission = create("emission", ACCUMULATE_FORMAT);
			composite = create("composite", GpuFormat.RGBA8_UNORM);
		}
		// Forgets the view set last frame, so later stages read this frame's bounds until a new
		// view is set.
		boundsRead = null;
		// Under MAX blending any written depth replaces -1e30.
		clear(depthBounds, RenderPipelines.CLEAR_RGBA32F, -1.0E30F);
		for (var view : coefficients) {
			clear(view, RenderPipelines.CLEAR_RGBA16F, 0F);
		}
		clear(accumulate, RenderPipelines.CLEAR_RGBA16F, 0F);
		clear(emission, RenderPipelines.CLEAR_RGBA16F, 0F);
	}

	private GpuTextureView create(String label, GpuFormat format) {
		var device = RenderSystem.getDevice();
		var texture = device.createTexture("flywheel oit " + label, GpuDevice.TEXTURE_BINDING | GpuDevice.TEXTURE_RENDER_ATTACHMENT
				| GpuDevice.TEXTURE_COPY_SRC | GpuDevice.TEXTURE_COPY_DST, format, width, height, 1, 1);
		var view = device.createTextureView(texture);
		closers.add(view::close);
		closers.add(texture::close);
		return view;
	}

	private static void clear(GpuTextureView target, RenderPipeline pipeline, float value) {
		// Direct buffers start zeroed, and limit(32) uploads the whole 32-byte block, trailing
		// zeros included.
		var data = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
		data.putFloat(value).putFloat(value).putFloat(0F).putFloat(0F).putFloat(1F).flip().limit(32);
		var device = RenderSystem.getDevice();
		var encoder = device.createCommandEncoder();
		GpuBufferSlice uniform = encoder.transientMemory().uploadGpu(data, device.getDeviceInfo().limits().minUniformOffsetAlignment(), 32);
		try (var pass = encoder.createRenderPass(RenderPassDescriptor.builder(() -> "flywheel:oit/clear").withColorAttachment(target).build())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			pass.setUniform("Clear", uniform);
			pass.draw(3, 1, 0, 0);
		}
	}

	/**
	 * The bounds: the ones written by the bounds stage, or the view set by {@link #useDepthBounds}.
	 */
	public GpuTextureView depthBoundsView() {
		return boundsRead != null ? boundsRead : depthBounds;
	}

	public void useDepthBounds(GpuTextureView view) {
		boundsRead = view;
	}

	public GpuTextureView coefficientsView(int index) {
		return coefficients[index];
	}

	public GpuTextureView accumulateView() {
		return accumulate;
	}

	public GpuTextureView emissionView() {
		return emission;
	}

	public GpuTextureView compositeView() {
		return composite;
	}

	/**
	 * Binds what a wavelet stage's producers read: the bounds and blue noise after the bounds
	 * stage, and the four coefficient targets in the evaluate stage (unless they are one array).
	 */
	public void bindOitReads(RenderPass pass, OitMode mode, GpuTextureView blueNoise, GpuSampler oit, GpuSampler noise) {
		if (mode != OitMode.GENERATE_COEFFICIENTS && mode != OitMode.EVALUATE) {
			return;
		}
		pass.setUniform("_flw_depthRange", depthBoundsView(), oit);
		pass.setUniform("_flw_blueNoise", blueNoise, noise);
		// With the coefficient array setting on, the four separate targets are not bound here.
		if (mode == OitMode.EVALUATE && !OitConfig.coefficientArray()) {
			for (int i = 0; i < 4; i++) {
				pass.setUniform("_flw_coefficients" + i, coefficients[i], oit);
			}
		}
	}

	public void delete() {
		// Closers run in creation order, each view before its texture.
		closers.forEach(Runnable::run);
		closers.clear();
		width = height = 0;
	}
}
