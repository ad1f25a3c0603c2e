package dev.engine_room.flywheel.api.instance;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/**
 * A kind of {@link Instance}: the layout of its data on the GPU and the shaders that read it.
 */
public interface InstanceType<I extends Instance> {
	/**
	 * Makes an instance tied to the given handle. Its changes and deletion are reported through
	 * that handle, so each instance needs its own handle.
	 */
	I create(InstanceHandle handle);

	/**
	 * The per-instance vertex attributes (step rate 1) the data is written in.
	 */
	VertexFormat format();

	/**
	 * Writes the instance's data in {@link #format()} to native memory at ptr.
	 */
	void write(long ptr, I instance);

	/**
	 * The vertex shader placing the mesh by the instance attributes; it feeds the game's fragment
	 * shaders ({@code vertexColor}, {@code texCoord0}, {@code lightCoord} at locations 0-2).
	 */
	Identifier vertexShader();

	/**
	 * The shader source giving an instance's bounding sphere, for culling instances on the GPU.
	 */
	Identifier cullShader();
}
