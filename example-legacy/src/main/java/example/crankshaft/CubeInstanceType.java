package example.crankshaft;

import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.layout.Layout;

import net.minecraft.util.ResourceLocation;

import org.lwjgl.system.MemoryUtil;

/**
 * The example's instance type: four words per instance, the position's x, y, z as floats and the
 * colour as packed bytes, read by {@code example:instance/cube.vert} and {@code cube_cull.glsl}.
 */
public final class CubeInstanceType implements InstanceType<CubeInstance> {
	public static final CubeInstanceType INSTANCE = new CubeInstanceType();
	/**
	 * 16 bytes per instance: three floats and one int of four bytes each, at offsets 0, 4, 8 and
	 * 12.
	 */
	private static final Layout LAYOUT = () -> 16;

	private CubeInstanceType() {
	}

	@Override
	public Layout layout() {
		return LAYOUT;
	}

	@Override
	public CubeInstance create(InstanceHandle handle) {
		return new CubeInstance(handle);
	}

	@Override
	public void write(long ptr, CubeInstance instance) {
		// These offsets must match the layout size and the order the vertex and cull shaders read.
		MemoryUtil.memPutFloat(ptr, instance.x);
		MemoryUtil.memPutFloat(ptr + 4, instance.y);
		MemoryUtil.memPutFloat(ptr + 8, instance.z);
		// Written in native byte order, so on little-endian machines an ABGR int lands in memory
		// as R, G, B, A.
		MemoryUtil.memPutInt(ptr + 12, instance.color);
	}

	@Override
	public ResourceLocation vertexShader() {
		return new ResourceLocation("example", "instance/cube.vert");
	}

	@Override
	public ResourceLocation cullShader() {
		return new ResourceLocation("example", "instance/cube_cull.glsl");
	}
}
