package dev.engine_room.flywheel.api.instance;

import dev.engine_room.flywheel.api.layout.Layout;

import net.minecraft.util.ResourceLocation;

/**
 * Describes a kind of {@link Instance}: the layout of its data on the GPU and the shaders that
 * read it.
 */
public interface InstanceType<I extends Instance> {
	/**
	 * The layout of one instance's data.
	 */
	Layout layout();

	/**
	 * Creates an instance tracked through {@code handle}.
	 */
	I create(InstanceHandle handle);

	/**
	 * Writes the instance's data at {@code ptr}, {@link Layout#byteSize()} bytes per the layout.
	 */
	void write(long ptr, I instance);

	/**
	 * The vertex shader source that applies an instance to a vertex
	 * ({@code flw_instanceVertex(FlwInstance)}).
	 */
	ResourceLocation vertexShader();

	/**
	 * The shader source giving an instance's bounding sphere for GPU culling.
	 */
	ResourceLocation cullShader();
}
