// Stand-in for Minecraft's AbstractTexture, both generations: 1.12.2 owns one GL texture name, made on first use; the modern game owns a texture (RGBA8) of the device in use and its view.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.RenderPipelines;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture {
	/** glTextureId, -1 until made. */
	public int field_110553_a = -1;

	/** getGlTextureId */
	public int func_110552_b() {
		if (field_110553_a == -1) {
			field_110553_a = GL11.glGenTextures();
		}
		return field_110553_a;
	}

	/** Modern: texels one draw of the upload pipeline writes (its uniform block's array). */
	private static final int TEXELS_PER_DRAW = 4080;
	/** Modern: the texture, null until uploaded. */
	protected GpuTexture texture;
	protected GpuTextureView textureView;

	/** Modern: the view the game's pipelines sample. */
	public GpuTextureView getTextureView() {
		return textureView;
	}

	/**
	 * Modern: makes the texture and writes the 0xAARRGGBB pixels into it, row 0 (the image's top)
	 * first. The device has no texel upload, so the texels go in uniform blocks, written before the
	 * pass, that the upload pipeline draws into the texture.
	 */
	protected void upload(String label, int width, int height, int[] argb) {
		var device = RenderSystem.getDevice();
		texture = device.createTexture(label, GpuDevice.TEXTURE_COPY_DST | GpuDevice.TEXTURE_COPY_SRC | GpuDevice.TEXTURE_BINDING
				| GpuDevice.TEXTURE_RENDER_ATTACHMENT, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
		textureView = device.createTextureView(texture);
		var encoder = device.createCommandEncoder();
		var blocks = new GpuBufferSlice[(argb.length + TEXELS_PER_DRAW - 1) / TEXELS_PER_DRAW];
		for (int i = 0; i < blocks.length; i++) {
			var data = ByteBuffer.allocateDirect(16 + TEXELS_PER_DRAW * 4).order(ByteOrder.nativeOrder());
			int first = i * TEXELS_PER_DRAW;
			int count = Math.min(TEXELS_PER_DRAW, argb.length - first);
			data.putInt(width).putInt(first).putInt(count).putInt(0);
			for (int t = first; t < first + count; t++) {
				int c = argb[t];
				// R in the low byte, as unpackUnorm4x8 reads it.
				data.putInt(c & 0xFF00FF00 | c >> 16 & 0xFF | (c & 0xFF) << 16);
			}
			data.clear();
			blocks[i] = encoder.transientMemory().uploadGpu(data, device.getDeviceInfo().limits().minUniformOffsetAlignment(), data.remaining());
		}
		try (var pass = encoder.createRenderPass(RenderPassDescriptor.builder(() -> "Upload " + label).withColorAttachment(textureView).build())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.UPLOAD));
			for (var block : blocks) {
				pass.setUniform("Upload", block);
				pass.draw(3, 1, 0, 0);
			}
		}
	}

	/** Modern: frees the texture. */
	public void close() {
		if (texture != null) {
			textureView.close();
			texture.close();
			texture = null;
			textureView = null;
		}
	}
}
