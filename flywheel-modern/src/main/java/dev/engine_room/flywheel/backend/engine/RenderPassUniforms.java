package dev.engine_room.flywheel.backend.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.engine_room.flywheel.iris.engine.GuestDrawTags;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Vec3i;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * The small std140 uniform blocks of engine draws, written to the frame's transient memory: the
 * render origin and line frame once per frame, the rest per draw.
 */
public final class RenderPassUniforms {
	/**
	 * 112 bytes fits the largest block, embed: a 64-byte mat4 plus three 16-byte normal columns.
	 */
	private final ByteBuffer scratch = ByteBuffer.allocateDirect(112).order(ByteOrder.nativeOrder());
	private @Nullable GpuBufferSlice origin;
	private @Nullable GpuBufferSlice lineFrame;

	/**
	 * {@code _FlwRenderOrigin {ivec4 origin}} (w: ambient occlusion on) and
	 * {@code _FlwLineFrameUniforms {vec4 viewport}} (width, height, line width, 0).
	 */
	public void beginFrame(Vec3i origin, boolean ambient) {
		// clear resets the position to 0 and the limit to full capacity. upload then flips, so
		// only these 16 bytes go up.
		scratch.clear().putInt(origin.getX()).putInt(origin.getY()).putInt(origin.getZ()).putInt(ambient ? 1 : 0);
		this.origin = upload();
		var target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		// The line width is always 1.
		scratch.clear().putFloat(target.width).putFloat(target.height).putFloat(1F).putFloat(0F);
		lineFrame = upload();
	}

	/**
	 * {@code _FlwEmbedDraw {ivec4 draw}}: the index of the draw in the frame's draw list.
	 */
	public GpuBufferSlice embedDraw(int draw) {
		scratch.clear().putInt(draw).putInt(0).putInt(0).putInt(0);
		return upload();
	}

	/**
	 * {@code _FlwInstanceDraw {ivec4 material}}: packed properties, item tag, draw tag, 0.
	 */
	public GpuBufferSlice material(int properties, @Nullable GuestDrawTags tags) {
		scratch.clear().putInt(properties).putInt(tags == null ? 0 : tags.itemTag()).putInt(tags == null ? 0 : tags.drawTag()).putInt(0);
		return upload();
	}

	/**
	 * {@code _FlwEmbed {mat4 pose; mat3 normal}} in std140.
	 */
	public GpuBufferSlice embed(Matrix4fc pose, Matrix3fc normal) {
		scratch.clear();
		pose.get(scratch);
		// JOML's get(ByteBuffer) writes at the position without advancing it, so the normal's
		// offset is set by hand.
		scratch.position(64);
		for (int c = 0; c < 3; c++) {
			// std140 pads each mat3 column to a vec4, so the fourth float is 0.
			scratch.putFloat(normal.get(c, 0)).putFloat(normal.get(c, 1)).putFloat(normal.get(c, 2)).putFloat(0F);
		}
		return upload();
	}

	public GpuBufferSlice lineFrameSlice() {
		// Null before beginFrame and after delete.
		return lineFrame;
	}

	public GpuBufferSlice renderOriginSlice() {
		return origin;
	}

	private GpuBufferSlice upload() {
		// Each upload is placed at the device's minimum uniform offset alignment, so consecutive
		// blocks never share an offset.
		scratch.flip();
		var device = RenderSystem.getDevice();
		return device.createCommandEncoder().transientMemory().uploadGpu(scratch, device.getDeviceInfo().limits().minUniformOffsetAlignment(), scratch.remaining());
	}

	public void delete() {
		origin = lineFrame = null;
	}
}
