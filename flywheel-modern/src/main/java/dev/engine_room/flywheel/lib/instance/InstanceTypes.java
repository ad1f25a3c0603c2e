/*
 * Holds the built-in instance types as constants. Each one couples a vertex format with a write
 * method that lays instances out at exactly that format's byte offsets, and names its vertex and
 * cull shaders.
 */
package dev.engine_room.flywheel.lib.instance;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * The built-in instance types.
 */
public final class InstanceTypes {
	/**
	 * {@link TransformedInstance}: pose columns Pose0-3, colour, light; 72 bytes.
	 */
	public static final InstanceType<TransformedInstance> TRANSFORMED = new InstanceType<>() {
		// Attribute order fixes the offsets that write uses: four 16-byte pose columns at 0–63,
		// colour at 64, and two light shorts at 68 and 70, for 72 bytes in total.
		private final VertexFormat format = VertexFormat.builder(1)
				.addAttribute("Pose0", GpuFormat.RGBA32_FLOAT)
				.addAttribute("Pose1", GpuFormat.RGBA32_FLOAT)
				.addAttribute("Pose2", GpuFormat.RGBA32_FLOAT)
				.addAttribute("Pose3", GpuFormat.RGBA32_FLOAT)
				.addAttribute("InstanceColor", GpuFormat.RGBA8_UNORM)
				.addAttribute("InstanceLight", GpuFormat.RG16_SINT).build();

		@Override
		public TransformedInstance create(InstanceHandle handle) {
			return new TransformedInstance(handle);
		}

		@Override
		public VertexFormat format() {
			return format;
		}

		@Override
		public void write(long ptr, TransformedInstance instance) {
			// JOML writes the matrix's 16 floats in column-major order, which matches Pose0–Pose3
			// as columns.
			instance.pose.getToAddress(ptr);
			MemoryUtil.memPutInt(ptr + 64, instance.color);
			// The block half goes first, then the sky half. The default 0x00F000F0 gives 240 in
			// both shorts, which fits the signed 16-bit attribute.
			MemoryUtil.memPutShort(ptr + 68, (short) (instance.light & 0xFFFF));
			MemoryUtil.memPutShort(ptr + 70, (short) (instance.light >>> 16));
		}

		@Override
		public Identifier vertexShader() {
			return ResourceUtil.rl("instance/transformed");
		}

		@Override
		public Identifier cullShader() {
			return ResourceUtil.rl("instance/cull/transformed.glsl");
		}
	};

	private InstanceTypes() {
	}
}
